package com.tt365.net;

import com.tt365.ContactEntry;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TreeNode;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.msg.FileTransferPanel;
import com.tt365.chat.msg.MessageBlock;
import com.tt365.util.ByteCodec;
import com.tt365.util.DownloadEntry;
import com.tt365.util.FileUtil;
import com.tt365.util.ImageException;
import com.tt365.util.Packet;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ReceiveThread extends Thread {
    public InputStream input = null;
    public boolean cancelled = false;

    public byte[] buffer = new byte[0x2800];
    public int bufferLength = 0;

    public boolean errored = false;

    public DownloadEntry activeTransfer = null;

    private static void handleRequest(byte[] packet, short code) throws ImageException {
        final int[] len = new int[1];
        int pos = 0;
        String name = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
        pos += len[0];
        byte type = packet[pos];
        pos += 1;

        String tag = "";
        String customer = "";
        String seller = "";
        String member2 = "";

        if (type == 1) {
            tag = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
            pos += len[0];
        } else if (type == 2) {
            customer = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
            pos += len[0];
        } else if (type == 3) {
            seller = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
            pos += len[0];
            member2 = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
            pos += len[0];
        }

        // skip fixed-size header fields
        pos += 4;
        pos += 4;
        pos += 8;

        short messageCount = ByteCodec.decodeShort(packet, pos);
        pos += 2;
        pos += 2;

        byte[][] messages = new byte[messageCount][];
        for (int i = 0; i < messageCount; i += 1) {
            messages[i] = new byte[ByteCodec.decodeShort(packet, pos)];
            pos += 2;
            System.arraycopy(packet, pos, messages[i], 0, messages[i].length);
            pos += messages[i].length;
        }

        long msgId = ByteCodec.decodeLong(packet, pos);

        ChatFrame chat = null;
        if (type == 0 || type == 2) {
            TreeNode node = (type == 0)
                    ? TT365.findItemInRoot(name)
                    : TT365.findNode(name, customer);
            chat = TT365.connection.getChatFrame(node, type, true);
        } else if (type == 1) {
            TreeNode node = TT365.findItemInGroup(tag);
            chat = TT365.connection.getOrCreateGgFrame(node);
        } else if (type == 3) {
            TreeNode node = null;
            boolean involvesSelf = false;
            String otherMember = "";
            if (seller.equals(TT365.currentName)) {
                involvesSelf = true;
                otherMember = member2;
            } else if (member2.equals(TT365.currentName)) {
                involvesSelf = true;
                otherMember = seller;
            }
            if (involvesSelf) {
                node = TT365.findItemInRoot(otherMember);
                if (node == null) {
                    node = TT365.findItemInTree(otherMember);
                }
                chat = TT365.connection.getChatFrame(node, type, true);
            } else {
                chat = TT365.connection.findPairFrame(seller, member2);
            }
        }

        if (chat == null) {
            return;
        }

        if (chat.chatPanel != null) {
            chat.chatPanel.mode = 0;
        }

        boolean needFire = false;
        Packet packetInfo = null;

        for (int i = 0; i < messageCount; i += 1) {
            byte[] block = messages[i];
            if (block[0] == MessageBlock.TYPE_FILE) {
                String childId = ByteCodec.decodeUtf8Prefixed(block, 9, len);
                if (packetInfo == null) {
                    packetInfo = new Packet();
                    packetInfo.type = 2;
                    packetInfo.name = name;
                    packetInfo.data = packet;
                    packetInfo.code = code;
                }
                packetInfo.children.add(childId);
                needFire = true;
            }
        }

        if (needFire) {
            chat.attachPacket(packetInfo);
            for (int i = 0; i < packetInfo.children.size(); i += 1) {
                String childId = (String) packetInfo.children.get(i);

                DataBlock db = new DataBlock();
                db.type = 59;

                byte[] selfId = ByteCodec.encodeUtf8Prefixed(name);
                byte[] otherId = ByteCodec.encodeUtf8Prefixed(childId);
                byte[] selfName = ByteCodec.encodeUtf8Prefixed(TT365.currentName);

                byte[] tagBuf = null;
                byte[] custBuf = null;
                int total = selfId.length + 1 + otherId.length + selfName.length + 8;
                if (type == 1) {
                    tagBuf = ByteCodec.encodeUtf8Prefixed(tag);
                    total += tagBuf.length;
                } else if (type == 2) {
                    custBuf = ByteCodec.encodeUtf8Prefixed(customer);
                    total += custBuf.length;
                }

                db.data = new byte[total];
                int pos2 = 0;
                System.arraycopy(selfId, 0, db.data, pos2, selfId.length);
                pos2 += selfId.length;
                db.data[pos2] = type;
                pos2 += 1;

                if (type == 1) {
                    System.arraycopy(tagBuf, 0, db.data, pos2, tagBuf.length);
                    pos2 += tagBuf.length;
                } else if (type == 2) {
                    System.arraycopy(custBuf, 0, db.data, pos2, custBuf.length);
                    pos2 += custBuf.length;
                }

                System.arraycopy(otherId, 0, db.data, pos2, otherId.length);
                pos2 += otherId.length;
                System.arraycopy(selfName, 0, db.data, pos2, selfName.length);
                pos2 += selfName.length;
                byte[] idBuf = ByteCodec.encodeLong(msgId);
                System.arraycopy(idBuf, 0, db.data, pos2, idBuf.length);

                ChatManager.sendMessage(db);
            }
        }
    }

    private static File requireInside(File base, File target) throws IOException {
        File root = (base == null) ? new File("") : base;
        String basePath = root.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + target.getName());
        }
        return target;
    }

    private short readShortAt(int offset) {
        if (bufferLength < offset + 2) {
            return -1;
        }
        return (short) ((buffer[offset] << 8) + (buffer[offset + 1] & 0xFF));
    }

    public static void handleSession(byte[] packet) {
        final int[] len = new int[1];
        int pos = 0;
        String name = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
        pos += len[0];
        byte type = packet[pos];
        pos += 1;

        String tag = "";
        String customer = "";
        String seller = "";
        String member2 = "";

        if (type == 1) {
            tag = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
        } else if (type == 2) {
            customer = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
        } else if (type == 3) {
            seller = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
            pos += len[0];
            member2 = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
            pos += len[0];
        }

        ChatFrame chat = null;
        if (type == 0 || type == 2) {
            TreeNode node = (type == 0)
                    ? TT365.findItemInRoot(name)
                    : TT365.findNode(name, customer);
            chat = TT365.connection.getChatFrame(node, type, true);
        } else if (type == 1) {
            TreeNode node = TT365.findItemInGroup(tag);
            chat = TT365.connection.getOrCreateGgFrame(node);
        } else if (type == 3) {
            TreeNode node = null;
            String otherMember = "";
            boolean involvesSelf = false;
            if (seller.equals(TT365.currentName)) {
                involvesSelf = true;
                otherMember = member2;
            } else if (member2.equals(TT365.currentName)) {
                involvesSelf = true;
                otherMember = seller;
            }
            if (involvesSelf) {
                node = TT365.findItemInRoot(otherMember);
                if (node == null) {
                    node = TT365.findItemInTree(otherMember);
                }
                chat = TT365.connection.getChatFrame(node, type, true);
            } else {
                chat = TT365.connection.findPairFrame(seller, member2);
            }
        }

        if (chat == null) {
            return;
        }

        if (chat.chatPanel != null) {
            chat.chatPanel.mode = 0;
        }
        if (type == 3) {
            chat.flushPending();
        }
    }

    private static void handleAck(byte[] packet) {
        final int[] len = new int[1];
        int pos = 0;
        String name = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
        pos += len[0];
        long pageId = ByteCodec.decodeLong(packet, pos);
        pos += 8;
        pos += 8;
        long offset = ByteCodec.decodeLong(packet, pos);

        TreeNode node = TT365.findItemInRoot(name);
        ChatFrame chat = TT365.connection.getChatFrame(node, 0, false);
        if (chat == null) {
            return;
        }

        FileTransferPanel ftp = chat.findMessage(pageId);
        if (ftp == null) {
            return;
        }

        if (name.equals(ftp.selfId)) {
            ftp.totalBytes = 2L * ftp.fileSize;
            ftp.startDownload(offset);
        } else if (name.equals(ftp.peerId)) {
            ftp.state = 6;
            if (chat.chatPanel.mode == 1) {
                chat.chatPanel.mode = 0;
            }
            if (chat.isReady()) {
                ftp.paintToSurface();
                chat.chatPanel.paint();
            }
            ftp.restoreTask();
        }
    }

    private static void handleSetTime(byte[] packet) {
        final int[] len = new int[1];
        int pos = 0;
        String name = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
        pos += len[0];
        long pageId = ByteCodec.decodeLong(packet, pos);
        pos += 8;
        long bytesDone = ByteCodec.decodeLong(packet, pos);

        TreeNode node = TT365.findItemInRoot(name);
        ChatFrame chat = TT365.connection.getChatFrame(node, 0, false);
        if (chat == null) {
            return;
        }

        FileTransferPanel ftp = chat.findMessage(pageId);
        if (ftp == null) {
            return;
        }
        ftp.bytesDone = bytesDone;
        if (chat.isReady()) {
            ftp.paintToSurface();
        }
    }

    private void handleFileStart(byte[] packet) throws IOException {
        byte code = packet[0];
        final int[] len = new int[1];
        int pos = 1;
        String name = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
        pos += len[0];
        byte type = packet[pos];
        pos += 1;

        String tag = "";
        String customer = "";

        if (type == 1) {
            tag = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
            pos += len[0];
        } else if (type == 2) {
            customer = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
            pos += len[0];
        }

        String path = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
        pos += len[0];
        String fileName = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
        pos += len[0];
        int fileSize = ByteCodec.decodeInt(packet, pos);

        TreeNode owner = null;
        ChatFrame chat = null;

        if (type == 0 || type == 2) {
            owner = (type == 0)
                    ? TT365.findItemInRoot(name)
                    : TT365.findNode(name, customer);
            chat = TT365.connection.getChatFrame(owner, type, true);
        } else if (type == 1) {
            owner = TT365.findItemInGroup(tag);
            chat = TT365.connection.getOrCreateGgFrame(owner);
        }

        switch (code) {
            case (byte) 0xFF:
            case 0x00:
                chat.acceptFile(name, this);
                break;

            case 0x01: {
                String safeName = (name == null) ? "" : name;
                String safeFileName = (fileName == null) ? "" : fileName;
                File baseDir = TT365.getFolder(type, safeName, safeFileName, owner, true);

                DownloadEntry task = new DownloadEntry();
                task.name = name;
                task.url = path;
                task.bytesDone = fileSize;
                task.status = type;
                if (type == 1) {
                    task.tag = tag;
                } else if (type == 2) {
                    task.tag = customer;
                }

                File target = requireInside(baseDir, new File(baseDir, path));
                if (target.exists()) {
                    target.delete();
                }
                target.createNewFile();
                task.file = target;
                task.output = new FileOutputStream(task.file);
                task.retryCount = 0;
                activeTransfer = task;
                break;
            }

            default:
                break;
        }

        if (!chat.isReady()) {
            owner.selected = true;
            if (owner.pending.count > 0) {
                ContactEntry chatinfo = new ContactEntry(ContactEntry.TYPE_USER, type);
                chatinfo.user = owner;
                TT365.enqueueOp(chatinfo);
            }
        } else {
            if (chat.chatPanel.mode == 1) {
                chat.chatPanel.mode = 0;
            }
        }

        TT365.mainView.refresh();
    }

    private void handleFileOpen(byte[] packet) throws IOException {
        if (packet[0] == 1) {
            final int[] len = new int[1];
            long uploadId = ByteCodec.decodeLong(packet, 1);
            int pos = 9;
            String name = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
            pos += len[0];
            long fs = ByteCodec.decodeLong(packet, pos);
            pos += 8;
            String url = ByteCodec.decodeUtf8Prefixed(packet, pos, len);

            TT365.currentTransferId = uploadId;
            DownloadEntry task = new DownloadEntry();
            task.cancelled = true;

            task.name = name;
            task.size = fs;
            task.url = url;
            task.bytesDone = uploadId;
            task.status = 0;

            File target = requireInside(new File(TT365.dataDir, "."),
                    new File(TT365.dataDir, fs + "_" + url));
            if (target.exists()) {
                target.delete();
            }
            target.createNewFile();
            task.file = target;
            task.output = new FileOutputStream(task.file);
            task.retryCount = 0;
            activeTransfer = task;

        } else {
            if (TT365.uploadState != null) {
                TT365.uploadState.enabled = false;
            }
            TT365View.sendProgressBar2("Hide");
            TT365View.sendProgressBar1("Hide");
            TT365.uploadSource = null;
            TT365.uploadState = null;
        }
    }

    private void handleFileChunk(byte[] packet) throws IOException {
        byte code = packet[0];
        final int[] len = new int[1];
        int pos = 1;
        String name = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
        pos += len[0];
        byte type = packet[pos];
        pos += 1;

        String tag = "";
        String seller = "";

        if (type == 1) {
            tag = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
            pos += len[0];
        } else if (type == 2) {
            seller = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
            pos += len[0];
        }

        String fileName = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
        pos += len[0];

        TreeNode owner = null;
        ChatFrame chat = null;

        if (type == 0 || type == 2) {
            owner = (type == 0)
                    ? TT365.findItemInRoot(name)
                    : TT365.findNode(name, seller);
            chat = TT365.connection.getChatFrame(owner, type, true);
        } else if (type == 1) {
            owner = TT365.findItemInGroup(tag);
            chat = TT365.connection.getOrCreateGgFrame(owner);
        }

        switch (code) {
            case (byte) 0xFF:
            case 0x00:
                chat.acceptFile(name, this);
                break;

            case 0x01: {
                long etag = ByteCodec.decodeLong(packet, pos);
                pos += 8;
                int offset = ByteCodec.decodeInt(packet, pos);
                pos += 4;

                long couple = TT365.getItemPages(name);
                File dir = new File(TT365.dirTemp, new StringBuilder().append(couple).toString());
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File fileLoaded = requireInside(dir, new File(dir, fileName));
                File prop = requireInside(dir, new File(dir, fileName + "_"));
                if (fileLoaded.exists()) {
                    fileLoaded.delete();
                }
                fileLoaded.createNewFile();

                if (!prop.exists()) {
                    prop.mkdir();
                }

                File info = new File(prop, "etag");
                if (info.exists()) {
                    info.delete();
                }
                info.createNewFile();

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(fileLoaded);
                    fos.write(packet, pos, packet.length - pos);
                    fos.flush();
                } catch (Throwable t) {
                }
                FileUtil.syncAndClose(fos);

                fos = null;
                try {
                    fos = new FileOutputStream(info);
                    byte[] etagBytes = ByteCodec.encodeLong(etag);
                    byte[] offsetBytes = ByteCodec.encodeInt(offset);
                    fos.write(etagBytes);
                    fos.write(offsetBytes);
                    fos.flush();
                } catch (Throwable t) {
                }
                FileUtil.syncAndClose(fos);

                if (chat != null) {
                    chat.acceptFile(name, fileName, this);
                }
                break;
            }

            default:
                break;
        }

        if (!chat.isReady()) {
            owner.selected = true;
            if (owner.pending.count > 0) {
                ContactEntry chatinfo = new ContactEntry(ContactEntry.TYPE_USER, type);
                chatinfo.user = owner;
                TT365.enqueueOp(chatinfo);
            }
        } else {
            if (chat.chatPanel.mode == 1) {
                chat.chatPanel.mode = 0;
            }
        }

        TT365.mainView.refresh();
    }
}
