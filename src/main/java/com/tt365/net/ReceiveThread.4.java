package com.tt365.net;

import com.tt365.ChatHistory;
import com.tt365.ChatLayout;
import com.tt365.ContactEntry;
import com.tt365.TT365;
import com.tt365.TreeNode;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.msg.CallItem;
import com.tt365.chat.msg.CommandPacket;
import com.tt365.chat.msg.ContactPacket;
import com.tt365.chat.msg.FileAttachment;
import com.tt365.chat.msg.FileElement;
import com.tt365.chat.msg.FilePacket;
import com.tt365.chat.msg.FileTransferPanel;
import com.tt365.chat.msg.ImageMessage;
import com.tt365.chat.msg.ImagePacket;
import com.tt365.chat.msg.LinkItem;
import com.tt365.chat.msg.LinkPacket;
import com.tt365.chat.msg.MessageBlock;
import com.tt365.chat.msg.PlainMessage;
import com.tt365.chat.msg.ProfilePacket;
import com.tt365.chat.msg.TextInputMessage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileInfo;
import com.tt365.util.FileUtil;
import com.tt365.util.FontTable;
import com.tt365.util.FrameCursor;
import com.tt365.util.TextStyle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class ReceiveThread extends Thread {

    public InputStream input = null;

    public boolean cancelled = false;

    public byte[] buffer = new byte[10240];

    public int bufferLength = 0;

    private static void handleIncoming(byte serverState, byte[] payload) {
        byte state = payload[0];
        if (state < 2 || state == 5) {
            byte subState = payload[1];
            int[] consumed = new int[1];
            long sendTime = ByteCodec.decodeLong(payload, 2);
            long fileId = ByteCodec.decodeLong(payload, 10);
            long fileSize = ByteCodec.decodeLong(payload, 18);
            String fileName = ByteCodec.decodeUtf8Prefixed(payload, 26, consumed);
            int pos = 26 + consumed[0];
            String owner = ByteCodec.decodeUtf8Prefixed(payload, pos, consumed);
            pos += consumed[0];
            long ownerId = ByteCodec.decodeLong(payload, pos);
            pos += 8;

            TreeNode ownerNode = TT365.instance.findItemInRoot(owner);
            ChatFrame frame = TT365.connection.getChatFrame(ownerNode, 0, true);
            if (frame == null)
                return;

            boolean invisible = frame.leftPanel.isBusy();

            FileTransferPanel transfer = null;
            ChatFrame.cacheBytes(fileId, payload);

            if (state == 0 || (state == 1 && subState == 0) || state == 5) {
                if (serverState == 65) {
                    FileInfo info = TT365.connection.takePendingFile(fileId);
                    if (info == null) {
                        System.out.println("???, tosendF==null");
                    }
                    transfer = new FileTransferPanel(1, frame.leftPanel, 0);
                    transfer.fileId = info.length;
                    transfer.file = info.file;
                    transfer.fileName = info.file.getName();
                    transfer.fileSize = info.file.length();
                    transfer.totalBytes = transfer.fileSize;
                    transfer.selfId = TT365.currentName;
                    transfer.peerId = owner;
                    transfer.taskId = ownerId;
                    transfer.state = state;
                } else {
                    transfer = new FileTransferPanel(2, frame.leftPanel, 0);
                    transfer.fileId = fileId;
                    transfer.fileName = fileName;
                    transfer.fileSize = fileSize;
                    transfer.totalBytes = transfer.fileSize;
                    transfer.selfId = owner;
                    transfer.peerId = TT365.currentName;
                    transfer.taskId = ownerId;
                    transfer.state = state;
                    if (state == 5) {
                        transfer.resumePosition = ByteCodec.decodeLong(payload, pos);
                    }
                }

                frame.addTransfer(transfer);

                int idx = ChatLayout.getSizeIndex();
                int size = ChatLayout.textSizes[idx];
                TextStyle style = new TextStyle(ChatLayout.textSize);
                style.foreColor = new ArgbColor(128, 64, 0);
                style.fontSize = size;
                FontTable.clampFont(style);

                TextInputMessage timeMsg = new TextInputMessage(frame.leftPanel, -1, 1, 2);
                TextInputMessage.appendText(timeMsg, TT365.formatTime(sendTime, false) + "  ", style);
                timeMsg.lastTime = sendTime;

                style = new TextStyle(ChatLayout.textSize);
                style.foreColor = new ArgbColor(128, 0, 0);
                style.fontSize = size;
                FontTable.clampFont(style);

                if (transfer.direction == 1) {
                    TextInputMessage.appendText(timeMsg, TT365.currentName + ": ", style);
                    timeMsg.startTime = TT365.currentItem.id;
                    timeMsg.text = TT365.currentName;
                } else {
                    TextInputMessage.appendText(timeMsg, owner + ": ", style);
                    timeMsg.startTime = ownerId;
                    timeMsg.text = owner;
                }

                frame.leftPanel.addMessage(timeMsg, false);
                transfer.bounds = transfer.layout(ChatFrame.voiceState);
                frame.leftPanel.addMessage(transfer, false);

                PlainMessage spacer = new PlainMessage();
                frame.leftPanel.addMessage(spacer, false);

                if (state == 1 && subState == 0) {
                    if (serverState == 65) {
                        transfer.sendButton.disabled = true;
                    } else {
                        transfer.totalBytes = 2L * transfer.fileSize;
                    }
                } else if (state == 5) {
                    transfer.resendPending = true;
                    transfer.totalBytes = transfer.fileSize;
                } else {
                    transfer.totalBytes = 2L * transfer.fileSize;
                }

                if (invisible) {
                    frame.leftPanel.autoScroll = true;
                }
            } else if (state == 1 && subState == 1) {
                FileTransferPanel accepted = frame.findMessage(fileId);
                accepted.layout(1);
                accepted.state = state;
            } else {
                System.out.println("???, else");
            }

            if (!frame.isReady()) {
                ownerNode.selected = true;
                if (ownerNode.history.version > 0) {
                    ContactEntry entry = new ContactEntry(ContactEntry.TYPE_USER, 0);
                    entry.user = ownerNode;
                    TT365.enqueueOp(entry);
                }
            } else if (frame.chatPanel.state == 1) {
                frame.chatPanel.state = 0;
            }

            if (TT365.bkgRunning && transfer != null && transfer.direction != 1) {
                TT365.showNotification(owner, owner, "\u53d1\u9001\u6587\u4ef6...");
            }
            TT365.mainView.refresh();
        } else {
            String peerId;
            int[] consumed = new int[1];

            peerId = ByteCodec.decodeUtf8Prefixed(payload, 1, consumed);
            long fileId = ByteCodec.decodeLong(payload, consumed[0] + 1);

            TreeNode peerNode = TT365.instance.findItemInRoot(peerId);
            ChatFrame frame = TT365.connection.getChatFrame(peerNode, 0, false);
            if (frame == null)
                return;

            FileTransferPanel transfer = frame.findMessage(fileId);
            transfer.state = state;

            if (!frame.isReady()) {
                peerNode.selected = true;
                if (peerNode.history.version > 0) {
                    ContactEntry entry = new ContactEntry(ContactEntry.TYPE_USER, frame.chatType);
                    entry.user = peerNode;
                    TT365.enqueueOp(entry);
                }
            } else if (frame.chatPanel.state == 1) {
                frame.chatPanel.state = 0;
            }

            if (state == 2 || state == 3 || state == 4 || state == 6) {
                transfer.restoreTask();
            }
            if (TT365.bkgRunning && transfer.direction != 1) {
                TT365.showNotification(peerId, peerId, "\u53d1\u9001\u6587\u4ef6...");
            }
            TT365.mainView.refresh();
        }
    }

    private void discardBytes(int count) {
        try {
            if (count > 0 && count <= buffer.length) {
                if (bufferLength < count)
                    throw new Exception("bpos<st");
                bufferLength -= count;
                System.arraycopy(buffer, count, buffer, 0, bufferLength);
                if (bufferLength == 0 && buffer.length > 10240) {
                    buffer = new byte[10240];
                }
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    private static void appendOwnMessage(DataBlock block, long timestamp, short sequence) throws IOException {
        System.out.println("=========appendMySay, TT365.myName=" + TT365.currentName);
        byte[] data = block.data;
        int[] consumed = new int[1];
        int pos = 0;

        byte chatType = data[pos]; pos++;
        String target = "";
        String ggidStr = "";
        String sender = "";
        String receiver = "";

        System.out.println("chattype=" + chatType);

        if (chatType == 3) {
            sender = ByteCodec.decodeUtf8Prefixed(data, pos, consumed);
            pos += consumed[0];
            receiver = ByteCodec.decodeUtf8Prefixed(data, pos, consumed);
            pos += consumed[0];
        } else {
            target = ByteCodec.decodeUtf8Prefixed(data, pos, consumed);
            pos += consumed[0];
            if (chatType == 2) {
                ggidStr = ByteCodec.decodeUtf8Prefixed(data, pos, consumed);
                pos += consumed[0];
            }
        }

        pos += 1;
        short pid = ByteCodec.decodeShort(data, pos); pos += 2;
        if (pid != sequence) {
            System.out.println("error!");
        }
        short elementCount = ByteCodec.decodeShort(data, pos); pos += 2;
        short infoId = ByteCodec.decodeShort(data, pos); pos += 2;

        System.out.println("chattype=" + chatType + ", towho=" + target + ", postnum=" + infoId + ", elesz=" + elementCount);

        byte[][] elements = new byte[elementCount][];
        for (int i = 0; i < elementCount; i++) {
            short len = ByteCodec.decodeShort(data, pos); pos += 2;
            elements[i] = new byte[len];
            System.arraycopy(data, pos, elements[i], 0, len);
            pos += len;
        }

        ChatFrame chatFrame = null;
        TreeNode itemNode = null;

        if (chatType == 0 || chatType == 2) {
            if (chatType == 0) {
                itemNode = TT365.instance.findItemInRoot(target);
            } else {
                itemNode = TT365.instance.findNode(target, ggidStr);
            }
            chatFrame = TT365.connection.getChatFrame(itemNode, chatType, true);
        } else if (chatType == 1) {
            itemNode = TT365.instance.findItemInGroup(target);
            chatFrame = TT365.connection.getOrCreateGgFrame(itemNode);
        } else if (chatType == 3) {
            boolean isSelf = false;
            String selfName = "";
            if (sender.equals(TT365.currentName)) {
                isSelf = true;
                selfName = receiver;
            } else if (receiver.equals(TT365.currentName)) {
                isSelf = true;
                selfName = sender;
            }
            if (isSelf) {
                itemNode = TT365.instance.findItemInRoot(selfName);
                if (itemNode == null) {
                    itemNode = TT365.instance.findItemInTree(selfName);
                }
                chatFrame = TT365.connection.getChatFrame(itemNode, chatType, true);
            } else {
                chatFrame = TT365.connection.findPairFrame(sender, receiver);
            }
        }

        if (chatFrame == null)
            return;

        chatFrame.attached = true;

        int sizeIndex = ChatLayout.getSizeIndex();
        int fontSize = ChatLayout.textSizes[sizeIndex];

        TextStyle headerStyle = new TextStyle(ChatLayout.textSize);
        headerStyle.foreColor = new ArgbColor(128, 64, 0);
        headerStyle.fontSize = fontSize;
        FontTable.clampFont(headerStyle);

        TextStyle bodyStyle = new TextStyle(ChatLayout.textSize);
        bodyStyle.foreColor = new ArgbColor(128, 0, 0);
        bodyStyle.fontSize = fontSize;
        FontTable.clampFont(bodyStyle);

        TextInputMessage timeMsg = new TextInputMessage(chatFrame.leftPanel, pid, 1, 0);
        TextInputMessage.appendText(timeMsg, TT365.formatTime(timestamp, false) + "  ", headerStyle);
        timeMsg.lastTime = timestamp;
        TextInputMessage.appendText(timeMsg, TT365.currentName + ": ", bodyStyle);
        timeMsg.startTime = TT365.currentItem.id;
        timeMsg.text = TT365.currentName;
        chatFrame.leftPanel.addMessage(timeMsg, false);

        ArrayList pendingImages = null;
        ArrayList pendingNames = null;
        int childIndex = 0;
        int textEleNum = elementCount;

        if (elementCount > 0 && elements[elementCount - 1][0] == MessageBlock.TYPE_IMAGE) {
            ImageMessage img = (ImageMessage) MessageBlock.parse(elements[elementCount - 1]);
            textEleNum = elementCount - 1;

            File imgFile = null;
            if (img.flags > 0) {
                imgFile = (File) block.children.get(0);
                childIndex = 1;
                if (imgFile != null && imgFile.exists() && itemNode.history.quota == 1) {
                    pendingImages = new ArrayList();
                    pendingNames = new ArrayList();
                    pendingImages.add(imgFile);
                    pendingNames.add(img.description);
                }
            }

            chatFrame.leftPanel.addImage(imgFile, img, false);
        } else {
            pendingImages = null;
            pendingNames = null;
        }

        if (textEleNum != elementCount && textEleNum > 0) {
            PlainMessage spacer = new PlainMessage();
            chatFrame.leftPanel.addMessage(spacer, false);

            timeMsg = new TextInputMessage(chatFrame.leftPanel, pid, 1, 0);
            TextInputMessage.appendText(timeMsg, TT365.formatTime(timestamp, false) + "  ", headerStyle);
            timeMsg.lastTime = timestamp;
            TextInputMessage.appendText(timeMsg, TT365.currentName + ": ", bodyStyle);
            timeMsg.startTime = TT365.currentItem.id;
            timeMsg.text = TT365.currentName;
            chatFrame.leftPanel.addMessage(timeMsg, false);
        }

        for (int i = 0; i < textEleNum; i++) {
            MessageBlock elem = MessageBlock.parse(elements[i]);

            if (elem.type == MessageBlock.TYPE_PROFILE) {
                ProfilePacket pcu = (ProfilePacket) elem;
                chatFrame.leftPanel.addProfile(pcu.nickname, pcu.profile, false);
            } else if (elem.type == MessageBlock.TYPE_LINK) {
                LinkPacket lcu = (LinkPacket) elem;
                LinkItem linkItem = new LinkItem(lcu, chatFrame.leftPanel, 0);
                linkItem.bounds = linkItem.measure();
                chatFrame.leftPanel.addMessage(linkItem, false);
            } else if (elem.type == MessageBlock.TYPE_CONTACT) {
                ContactPacket vcu = (ContactPacket) elem;
                CallItem callItem = new CallItem(vcu, chatFrame.leftPanel, 0);
                callItem.bounds = callItem.measure();
                chatFrame.leftPanel.addMessage(callItem, false);
            } else if (elem.type == MessageBlock.TYPE_COMMAND) {
                CommandPacket dcu = (CommandPacket) elem;
                if (ChatManager.emoticonImage == null) {
                    ChatManager.loadEmoticonImage();
                }
                dcu.attachment = ChatManager.emoticonImage;
                dcu.priority = ChatLayout.lineHeight;
                dcu.channel = ChatLayout.lineHeight;
                chatFrame.leftPanel.addMessage(dcu, false);
            } else if (elem.type == MessageBlock.TYPE_FILE_ELEMENT) {
                FileElement gcu = (FileElement) elem;
                FrameCursor header = FrameCursor.load(new File(TT365.resourceDir, gcu.fileName));
                gcu.header = header;
                gcu.widthHint = header.frames.width;
                gcu.heightHint = header.frames.height;
                chatFrame.leftPanel.addMessage(gcu, false);
            } else if (elem.type == MessageBlock.TYPE_IMAGE_PACKET) {
                ImagePacket icu = (ImagePacket) elem;
                File imgFile = (File) block.children.get(childIndex);
                childIndex++;
                if (imgFile != null && imgFile.exists()) {
                    ChatFrame.sendImageFile(chatFrame.leftPanel, imgFile, false);
                    if (itemNode.history.quota == 1) {
                        if (pendingImages == null) {
                            pendingImages = new ArrayList();
                            pendingNames = new ArrayList();
                        }
                        pendingImages.add(imgFile);
                        pendingNames.add(icu.imageId);
                    }
                }
            } else if (elem.type == MessageBlock.TYPE_ATTACHMENT) {
                FileAttachment fcu = (FileAttachment) elem;
                byte[] raw = elements[i];
                long len = ByteCodec.decodeLong(raw, 5);
                int[] outLen = new int[1];
                String name = ByteCodec.decodeUtf8Prefixed(raw, 13, outLen);
                int valOff = 13 + outLen[0];

                String ext = "amr";
                int dot = name.lastIndexOf(".");
                if (dot != -1) {
                    ext = name.substring(dot + 1);
                }

                FileOutputStream fos = null;
                File tmpFile = FileUtil.createTempFile(ext);
                try {
                    fos = new FileOutputStream(tmpFile);
                    fos.write(raw, valOff, (int) len);
                } catch (Throwable ex) {
                } finally {
                    FileUtil.syncAndClose(fos);
                }

                if (tmpFile != null && tmpFile.exists()) {
                    fcu.file = tmpFile;
                    chatFrame.leftPanel.addMessage(fcu, false);
                    if (itemNode.history.quota == 1) {
                        if (pendingImages == null) {
                            pendingImages = new ArrayList();
                            pendingNames = new ArrayList();
                        }
                        pendingImages.add(tmpFile);
                        pendingNames.add(fcu.fileName);
                    }
                }
            } else if (elem.type == MessageBlock.TYPE_FILE) {
                FilePacket hcu = (FilePacket) elem;
                File fileA = (File) block.children.get(childIndex);
                childIndex++;
                File fileB = (File) block.children.get(childIndex);
                childIndex++;
                if (fileA != null && fileA.exists()) {
                    hcu.thumbFile = fileA;
                    hcu.remoteName = fileA.getName();
                    hcu.localFile = fileB;
                    hcu.localName = fileB.getName();
                    hcu.fileInfo = new BitmapHolder();
                    BitmapHolder.loadFromFile(hcu.fileInfo, fileA, 1);
                    chatFrame.leftPanel.addMessage(hcu, false);
                    if (itemNode.history.quota == 1) {
                        if (pendingImages == null) {
                            pendingImages = new ArrayList();
                            pendingNames = new ArrayList();
                        }
                        pendingImages.add(fileA);
                        pendingNames.add(fileA.getName());
                        pendingImages.add(fileB);
                        pendingNames.add(fileB.getName());
                    }
                }
            } else if (elem.type == MessageBlock.TYPE_UNKNOWN) {
                // nothing is shown for this element type
            }
        }

        PlainMessage endSpacer = new PlainMessage();
        chatFrame.leftPanel.addMessage(endSpacer, false);

        chatFrame.sequence = sequence;
        chatFrame.leftPanel.autoScroll = true;

        if (chatType == 3) {
            chatFrame.flushPending();
        }

        if (!chatFrame.isReady()) {
            itemNode.selected = true;
            if (itemNode.history.version > 0) {
                ContactEntry entry = new ContactEntry(ContactEntry.TYPE_USER, chatType);
                entry.user = itemNode;
                TT365.enqueueOp(entry);
                TT365.mainView.refresh();
            }
        } else if (chatType != 3) {
            chatFrame.leftPanel.flush();
        }

        if (itemNode.history.quota == 1) {
            boolean isGroup = false;
            if (chatType == 1) {
                isGroup = true;
            }
            ChatHistory.appendRecord(target, itemNode.id, timestamp,
                    1, 1, itemNode.history, block.data, isGroup);

            if (pendingImages != null) {
                try {
                    short page = itemNode.history.pageIndex;
                    long pages = TT365.getItemPages(target);
                    File qFile = null;
                    if (isGroup) {
                        qFile = new File(TT365.groupDataDir, String.valueOf(pages));
                    } else {
                        qFile = new File(TT365.dataDir2, String.valueOf(pages));
                    }
                    File hisDir = new File(qFile, "chatHis");
                    File pageDir = new File(hisDir, "page" + page);
                    File imgsDir = new File(pageDir, "imgs");
                    if (!imgsDir.exists()) {
                        imgsDir.mkdirs();
                    }
                    for (int i = 0; i < pendingImages.size(); i++) {
                        File f1 = (File) pendingImages.get(i);
                        String name1 = (String) pendingNames.get(i);
                        File f2 = new File(imgsDir, name1);
                        if (!isInsideDir(imgsDir, f2)) {
                            continue;
                        }
                        if (f2.exists()) {
                            f2.delete();
                        }
                        if (!f2.exists()) {
                            f2.createNewFile();
                        }
                        FileUtil.copyFile(f1, f2);
                    }
                } catch (Throwable ex) {
                    TT365.mainView.showMessage("\u4fdd\u5b58\u804a\u5929\u5386\u53f2\u8bb0\u5f55\u5931\u8d25\uff01\u539f\u56e0\uff1a" + ex.toString(), 0, null);
                }
            }
        }

        if (ChatManager.canSend) {
            TT365.recordChatHistory(TT365.currentName, TT365.currentItem.id, TT365.currentItem.history);
        }
    }
}
