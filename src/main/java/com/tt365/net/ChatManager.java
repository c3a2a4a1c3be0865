/*
 * Keeps the client's chat windows and outgoing connections in static state. ChatFrame objects are
 * cached in three tables: by session name, by ggPid, and by a pair key built from two names. The
 * get-or-create methods build a missing frame under the top bar, replay the last two records of
 * its saved history page into its left panel, and only then register it. Messages leave through
 * sendMessage on the main connection thread or through sendRelayMessage on the relay thread. Each
 * thread is started lazily on first use and stopped by shutdownThreads, and status, signature,
 * file-offer and logout requests are encoded here as typed blocks. Five further keyed tables hold
 * peer, session, profile, group and contact objects, each guarded by a lock on the table, while
 * the instance part only lays out a back button and a row of page buttons once.
 */
package com.tt365.net;

import android.util.Log;

import com.tt365.CellView;
import com.tt365.ChatHistory;
import com.tt365.ChatLayout;
import com.tt365.Marker;
import com.tt365.SaveData;
import com.tt365.SortedEntryList;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TreeNode;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.msg.BurnImageWidget;
import com.tt365.chat.msg.CallItem;
import com.tt365.chat.msg.CommandPacket;
import com.tt365.chat.msg.ContactPacket;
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
import com.tt365.chat.msg.TextStreamMessage;
import com.tt365.net.ProfileEditor;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileInfo;
import com.tt365.util.FileUtil;
import com.tt365.util.FontTable;
import com.tt365.util.FrameCursor;
import com.tt365.util.ImageException;
import com.tt365.util.StringHashtable;
import com.tt365.util.TextStyle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Timer;

/**
 * Almost all state is static and shared by every instance; only the app reference, the view flags
 * and the back and page buttons belong to an instance.
 */
public final class ChatManager {
    /**
     * Main outgoing connection. It is null until startSendThread creates it for the first queued
     * block, and shutdownThreads sets it back to null. sendMessage treats a thread whose socket is
     * null like a missing one, except that it then reuses the existing thread instead of creating
     * another.
     */
    public static ConnectionThread sendThread = null;

    /**
     * Second outgoing connection, used by sendRelayMessage. It is created on demand by
     * startRelayThread and dropped by shutdownThreads.
     */
    public static ServerConnection relayThread = null;

    /**
     * Frames keyed by session.name. These come from getChatFrame for every type except 1, and from
     * getFrameForPeer for type 4, so both share one namespace. removeChatFrame only ever removes
     * entries from this table.
     */
    public static StringHashtable chatFramesByName = new StringHashtable();

    /**
     * Type 1 frames keyed by the session's ggPid, filled by getOrCreateGgFrame and emptied by
     * flushAllFrames.
     */
    public static StringHashtable chatFramesByGgId = new StringHashtable();

    /**
     * Type 3 frames keyed by buildPairKey of the two names given to getOrCreatePairFrame, so
     * either argument order reaches the same frame.
     */
    public static StringHashtable chatFramesByPair = new StringHashtable();

    /**
     * Set when a relay logout frame (kind 7) finds no relay thread or socket, or fails while being
     * queued.
     */
    public static boolean relayLoggedOut = false;

    /**
     * Set when a logout block (type 7) finds no send thread or socket, or fails while being
     * queued.
     */
    public static boolean loggedOut = false;

    public static boolean active = true;

    /**
     * Presence labels indexed by statusCode. loadStatusNames swaps in localized text in the same
     * order. sendMessage uses the last index as the offline code, so the logout entry has to stay
     * last.
     */
    public static String[] statusNames = { "在线", "忙碌中", "马上回来", "离开", "电话中", "外出就餐", "隐身", "登出" };

    public static byte defaultStatus = 0;

    public static byte lastStatus = 0;

    /**
     * While set, sendMessage throws instead of starting a new send thread for any block other than
     * a logout.
     */
    public static boolean logoutRequested = false;

    public static boolean alertsEnabled = true;

    /** Avatar animation switch, shown animated in the lists when on. */
    public static boolean animateAvatars = false;

    public static boolean canSend = true;

    public static boolean sending = false;

    public static boolean canReceive = true;

    public static boolean canRespond = true;

    public static boolean resetPending = false;

    public static int retryCount = 0;

    public static BitmapHolder[] workers = new BitmapHolder[4];

    /**
     * Current presence index into statusNames. setStatus sends it as the first byte of a type 55
     * block, and a failed sendMessage forces it to the last index.
     */
    public static byte statusCode = 0;

    /**
     * Status or signature text shared by setStatus and setSignature. Each compares it with the new
     * text to decide whether a block is sent at all.
     */
    public static String statusText = "我在线上";

    /**
     * The keyed tables below are read and written only under a lock on the table itself, through
     * the put, get and remove helpers further down.
     */
    public static StringHashtable sessionInfos = new StringHashtable();

    public static StringHashtable peerInfos = new StringHashtable();

    public static StringHashtable pendingMap = new StringHashtable();

    /**
     * Emoticon sheet shared by every command packet replayed from history. loadEmoticonImage
     * creates it at most once.
     */
    public static BitmapHolder emoticonImage = null;

    public static StringHashtable contacts = new StringHashtable();

    public static StringHashtable profiles = new StringHashtable();

    public static StringHashtable groupInfos = new StringHashtable();

    /**
     * Outgoing file offers awaiting a reply. addFileToSendQueue appends under a lock on this list,
     * and takePendingFile removes by the FileInfo length field, which serves as the offer id.
     */
    public static ArrayList pendingFiles = new ArrayList();

    /**
     * Screen area below the top bar. initLayout fills it in and uses it to place the back and page
     * buttons.
     */
    public static com.tt365.util.Frame chatLayout = new com.tt365.util.Frame();

    public static com.tt365.util.Frame otherLayout = new com.tt365.util.Frame();

    /**
     * This flag is static, so initLayout builds buttons only for the first instance that calls it.
     * Later instances keep a null backButton and an empty pageButtons array.
     */
    public static boolean layoutPending = true;

    /**
     * Number of page buttons. It holds 5 until initLayout derives it from the width left of the
     * back button.
     */
    public static int pageCount = 5;

    public static int currentPage = 0;

    public static CellView statusItem = null;

    public static CellView statusItemB = null;

    /**
     * Cleared whenever sendMessage starts a new send thread. resetConnection acts only while this
     * is set, and clears it first so its reset runs once per setting.
     */
    public static boolean resetAfterLogout = false;

    public TT365 app = null;

    public boolean visible = true;

    public boolean foreground = true;

    public CellView backButton = null;

    /**
     * Empty until initLayout replaces it with pageCount buttons.
     */
    public CellView[] pageButtons = new CellView[0];

    public boolean opened = false;

    public int pageIndex = 0;

    public ChatManager(final TT365 app) {
        this.app = app;
    }

    /**
     * Returns the cached type 1 frame for session.ggPid, rebinding it to the given node, or builds
     * a new one. A new frame is sized to the area under the top bar and filled with saved history
     * in peer-to-peer mode before it is put in the table. Any Throwable is printed and the current
     * value of chatFrame is returned, which is null if construction failed.
     */
    public static ChatFrame getOrCreateGgFrame(final TreeNode session) {
        ChatFrame chatFrame = null;
        try {
            System.out.println("*****getGGChatFrame, node=" + session);
            System.out.println("node.name=" + session.name + ", node.ggpid=" + session.ggPid + ", node.istt=" + session.level);

            synchronized (ChatManager.chatFramesByGgId) {
                chatFrame = (ChatFrame) ChatManager.chatFramesByGgId.get(session.ggPid);
            }
            if (chatFrame != null) {
                // Rebinding points the cached frame at the newest node, so later reads of
                // chatFrame.session see its current name and status.
                chatFrame.session = session;
            } else {
                chatFrame = new ChatFrame(session, 1);
                chatFrame.setLayout(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
                // History is replayed before registration, so another lookup never finds this
                // frame without its recap.
                appendHistory(chatFrame, true);

                synchronized (ChatManager.chatFramesByGgId) {
                    ChatManager.chatFramesByGgId.put(session.ggPid, chatFrame);
                }
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        return chatFrame;
    }

    /**
     * Type 1 is handed to openGgChatFrame, so it ignores create and also flushes the frame and
     * sets hasNewMessages. Other types are looked up by session.name. A hit is rebound to the
     * node, and a miss returns null when create is false. Otherwise a frame of that type is built,
     * filled with history outside peer-to-peer mode, and registered. Example: getChatFrame(node,
     * 2, false) with no entry for node.name returns null and creates nothing.
     */
    public static ChatFrame getChatFrame(final TreeNode session, final int type, final boolean create) {
        ChatFrame chatFrame = null;
        if (type == 1) {
            try {
                return openGgChatFrame(session);
            } catch (final Throwable e1) {
                e1.printStackTrace();
                return null;
            }
        }
        try {
            synchronized (ChatManager.chatFramesByName) {
                chatFrame = (ChatFrame) ChatManager.chatFramesByName.get(session.name);
            }
        } catch (final Throwable e3) {
            e3.printStackTrace();
            // The cast and assignment had not happened yet, so this returns null.
            return chatFrame;
        }
        if (chatFrame != null) {
            try {
                chatFrame.session = session;
            } catch (final Throwable e2) {
                e2.printStackTrace();
            }
        } else {
            if (!create) {
                return null;
            }
            try {
                chatFrame = new ChatFrame(session, type);
                chatFrame.setLayout(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
                appendHistory(chatFrame, false);
                synchronized (ChatManager.chatFramesByName) {
                    ChatManager.chatFramesByName.put(session.name, chatFrame);
                }
            } catch (final Throwable e4) {
                e4.printStackTrace();
            }
        }
        return chatFrame;
    }

    /**
     * Finds or builds a type 4 frame for a PhotoInfo by peer.name. The by-name table is shared
     * with getChatFrame, so a name already present there returns that frame unchanged and the
     * photo fields are ignored.
     */
    public static ChatFrame getFrameForPeer(final PhotoInfo peer) {
        if (peer == null) {
            return null;
        }
        ChatFrame chatFrame = null;
        try {
            synchronized (ChatManager.chatFramesByName) {
                chatFrame = (ChatFrame) ChatManager.chatFramesByName.get(peer.name);
            }
        } catch (final Throwable e) {
            e.printStackTrace();
            return null;
        }
        if (chatFrame != null) {
            return chatFrame;
        }
        try {
            // A fresh node is built from the photo record. photoId becomes the node id and url
            // becomes the signature, while mode and kind go into the new history's state and
            // status.
            final TreeNode session = new TreeNode();
            session.name = peer.name;
            session.id = peer.photoId;
            session.title = peer.name;
            session.history = new ChatHistory();
            session.history.state = peer.mode;
            session.signature = peer.url;
            session.history.status = peer.kind;
            chatFrame = new ChatFrame(session, 4);
            chatFrame.setLayout(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
            appendHistory(chatFrame, false);
            synchronized (ChatManager.chatFramesByName) {
                ChatManager.chatFramesByName.put(session.name, chatFrame);
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        return chatFrame;
    }

    /**
     * Lookup only: returns the type 3 frame for the two names in either order. It returns null
     * when the frame is absent, when a name is null, or on any error, and it never creates a
     * frame.
     */
    public static ChatFrame findPairFrame(final String node, final String peer) {
        ChatFrame chatFrame = null;
        try {
            final String pairKey = buildPairKey(node, peer);
            synchronized (ChatManager.chatFramesByPair) {
                chatFrame = (ChatFrame) ChatManager.chatFramesByPair.get(pairKey);
            }
        } catch (final Throwable e) {
            e.printStackTrace();
            return null;
        }
        if (chatFrame == null) {
            chatFrame = null;
        }
        return chatFrame;
    }

    /**
     * Returns the pair frame for node and peer, creating it when absent. The new session's name is
     * the pair key itself. node, peer and id are kept on the frame as groupOwner, groupName and
     * groupId from whichever call created it. A later call with swapped names or another id gets
     * that frame back unchanged.
     */
    public static ChatFrame getOrCreatePairFrame(final String node, final String peer, final long id) {
        ChatFrame chatFrame = null;
        try {
            final String pairKey = buildPairKey(node, peer);
            synchronized (ChatManager.chatFramesByPair) {
                chatFrame = (ChatFrame) ChatManager.chatFramesByPair.get(pairKey);
            }
            if (chatFrame != null) {
                return chatFrame;
            }

            // Only name and history are set on this node. appendHistory then loads in peer-to-peer
            // mode with whatever id TreeNode starts with.
            final TreeNode session = new TreeNode();
            session.name = pairKey;
            session.history = new ChatHistory();
            final ChatFrame chatFrame2 = new ChatFrame(session, 3);
            chatFrame = chatFrame2;
            chatFrame2.setLayout(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
            chatFrame2.groupOwner = node;
            chatFrame2.groupName = peer;
            chatFrame2.groupId = id;
            appendHistory(chatFrame2, true);
            synchronized (ChatManager.chatFramesByPair) {
                ChatManager.chatFramesByPair.put(pairKey, chatFrame2);
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        return chatFrame;
    }

    /**
     * Scans the queue under its lock and removes the first entry whose length equals id, returning
     * it, or null if none matches. Entries added through addFileToSendQueue carry strictly
     * increasing values, so at most one of them can match.
     */
    public static FileInfo takePendingFile(final long id) {
        synchronized (pendingFiles) {
            int i = 0;
            while (i < pendingFiles.size()) {
                final FileInfo f = (FileInfo) pendingFiles.get(i);
                if (f.length == id) {
                    pendingFiles.remove(i);
                    return f;
                }
                ++i;
            }
            return null;
        }
    }

    /**
     * Replaces the built-in labels with TT365.strings lookups, so TT365.strings must be ready
     * first. The eight keys keep the order of the defaults, which statusCode indexes into.
     */
    public static void loadStatusNames() {
        ChatManager.statusNames = new String[] { TT365.strings.lookup("online"), TT365.strings.lookup("busy"),
                TT365.strings.lookup("be right back"), TT365.strings.lookup("away"),
                TT365.strings.lookup("on the phone"), TT365.strings.lookup("out to lunch"),
                TT365.strings.lookup("appear offline"), TT365.strings.lookup("logout") };
    }

    /**
     * Renders one saved record sent by the other side into chatFrame.leftPanel, chosen by type: 3
     * gives a burn-image widget, 2 a file transfer, and 1 a message of content items. Each
     * rendered record starts with a header line of time and sender name and ends with a
     * PlainMessage. Fields are read strictly in order, so every decode must advance by exactly
     * what was stored; one misread length shifts all the fields after it. Any other type adds
     * nothing.
     */
    private static void appendHistoryMessage(final byte type, final long timestamp, final byte[] data, final int page, final ChatFrame chatFrame) {
        // Type 3 layout: four 4-byte ints at 0, 4, 8 and 12 for state, width, height and size. An
        // optional 2-byte id sits at 24 and is read only when data holds at least 26 bytes; a
        // shorter record keeps id 0.
        if (type == 3) {
            final int offset = 0;
            final int status = ByteCodec.decodeInt(data, offset);
            final int offset2 = offset + 4;
            final int imageWidth = ByteCodec.decodeInt(data, offset2);
            final int offset3 = offset2 + 4;
            final int imageHeight = ByteCodec.decodeInt(data, offset3);
            final int offset4 = offset3 + 4;
            final int fileSize = ByteCodec.decodeInt(data, offset4);
            short msgId = 0;
            if (26 <= data.length) {
                msgId = ByteCodec.decodeShort(data, 24);
            }
            final int ti = ChatLayout.getSizeIndex();
            final int ts = ChatLayout.textSizes[ti];
            final TextInputMessage msg = new TextInputMessage(chatFrame.leftPanel, -1, (byte) 1, (byte) 1);
            final TextStyle ch = new TextStyle(ChatLayout.textSize);
            ch.foreColor = new ArgbColor(128, 64, 0);
            ch.fontSize = ts;
            FontTable.clampFont(ch);
            String timeText = TT365.formatTime(timestamp, false);
            TextInputMessage.appendText(msg, String.valueOf(timeText) + "  ", ch);
            msg.lastTime = timestamp;
            final TextStyle nameStyle = new TextStyle(ChatLayout.textSize);
            nameStyle.foreColor = new ArgbColor(128, 0, 0);
            nameStyle.fontSize = ts;
            FontTable.clampFont(nameStyle);
            // The sender shown is the session's own name, and the node id is stored as the
            // header's startTime.
            TextInputMessage.appendText(msg, String.valueOf(chatFrame.session.name) + ": ", nameStyle);
            msg.startTime = chatFrame.session.id;
            msg.text = chatFrame.session.name;
            chatFrame.leftPanel.insertElement(msg, false);
            final BurnImageWidget bi = new BurnImageWidget(chatFrame.leftPanel, timestamp, msgId, (byte) 0);
            bi.imageWidth = imageWidth;
            bi.imageHeight = imageHeight;
            bi.fileSize = fileSize;
            bi.state = status;
            bi.bounds = bi.computeBounds(ChatFrame.voiceState);
            chatFrame.leftPanel.insertElement(bi, false);
            final PlainMessage pm = new PlainMessage();
            chatFrame.leftPanel.insertElement(pm, false);
            // Flags the panel's scroll state after the widget is added; the type 1 and 2 branches
            // leave it untouched.
            chatFrame.leftPanel.scrollDirty = true;
        } else if (type == 2) {
            final int[] outLen = new int[1];
            int offset = 2;
            final long timestamp2 = ByteCodec.decodeLong(data, offset);
            offset += 8;
            final long offset2 = ByteCodec.decodeLong(data, offset);
            offset += 8;
            final long offset3 = ByteCodec.decodeLong(data, offset);
            offset += 8;
            ByteCodec.decodeUtf8Prefixed(data, offset, outLen);
            offset += outLen[0];
            final String msgId2 = ByteCodec.decodeUtf8Prefixed(data, offset, outLen);
            offset += outLen[0] + 8;
            final byte fstatus = data[offset++];
            final String fileName = ByteCodec.decodeUtf8Prefixed(data, offset, outLen);
            final FileTransferPanel fi = new FileTransferPanel(2, chatFrame.leftPanel, 0);
            fi.fileId = offset2;
            fi.file = new File(fileName);
            // Name and size are taken from disk only while the file still exists; otherwise they
            // keep the panel's defaults.
            if (fi.file.exists()) {
                fi.fileName = fi.file.getName();
                fi.fileSize = (int) fi.file.length();
            }
            fi.totalBytes = offset3;
            // The panel's own id is the current user and its peer id is the name read from the
            // record.
            fi.selfId = TT365.currentName;
            fi.peerId = msgId2;
            fi.state = fstatus;
            chatFrame.addTransfer(fi);
            final int ti = ChatLayout.getSizeIndex();
            final int ts = ChatLayout.textSizes[ti];
            final TextInputMessage msg = new TextInputMessage(chatFrame.leftPanel, -1, (byte) 1, (byte) 2);
            final TextStyle ch = new TextStyle(ChatLayout.textSize);
            ch.foreColor = new ArgbColor(128, 64, 0);
            ch.fontSize = ts;
            FontTable.clampFont(ch);
            final String timeText = TT365.formatTime(timestamp2, false);
            TextInputMessage.appendText(msg, String.valueOf(timeText) + "  ", ch);
            msg.lastTime = timestamp2;
            final TextStyle nameStyle = new TextStyle(ChatLayout.textSize);
            nameStyle.foreColor = new ArgbColor(128, 0, 0);
            nameStyle.fontSize = ts;
            FontTable.clampFont(nameStyle);
            TextInputMessage.appendText(msg, String.valueOf(msgId2) + ": ", nameStyle);
            msg.text = msgId2;
            chatFrame.leftPanel.insertElement(msg, false);
            fi.bounds = fi.layout(ChatFrame.voiceState);
            chatFrame.leftPanel.insertElement(fi, false);
            final PlainMessage pm = new PlainMessage();
            chatFrame.leftPanel.insertElement(pm, false);
        } else if (type == 1) {
            final int[] outLen = new int[1];
            int offset = 0;
            final String msgId2 = ByteCodec.decodeUtf8Prefixed(data, offset, outLen);
            offset += outLen[0];
            final byte msgCode = data[offset++];
            String extra = "";
            if (msgCode == 1) {
                extra = ByteCodec.decodeUtf8Prefixed(data, offset, outLen);
                offset += outLen[0];
            } else if (msgCode == 2) {
                extra = ByteCodec.decodeUtf8Prefixed(data, offset, outLen);
                offset += outLen[0];
            } else if (msgCode == 3) {
                extra = "";
                ByteCodec.decodeUtf8Prefixed(data, offset, outLen);
                offset += outLen[0];
                ByteCodec.decodeUtf8Prefixed(data, offset, outLen);
                offset += outLen[0];
            }
            final long timestamp3 = ByteCodec.decodeLong(data, offset);
            offset += 8;
            final short itemCount = ByteCodec.decodeShort(data, offset);
            // Steps over the count and the two bytes after it, which are not read.
            offset += 2 + 2;
            // A record with zero items renders nothing at all, not even its header.
            if (itemCount > 0) {
                final byte[][] buffer = new byte[itemCount][];
                // Each item is copied out by its length prefix. Example: with the header ending at
                // h and items of 10 and 20 bytes, the items occupy h+2..h+11 and h+14..h+33. The
                // chat id at h+34 is read only when data holds at least h+42 bytes.
                for (int i = 0; i < itemCount; ++i) {
                    final short itemLength = ByteCodec.decodeShort(data, offset);
                    offset += 2;
                    buffer[i] = new byte[itemLength];
                    System.arraycopy(data, offset, buffer[i], 0, itemLength);
                    offset += itemLength;
                }
                long chatId = 0L;
                if (offset + 8 <= data.length) {
                    chatId = ByteCodec.decodeLong(data, offset);
                }
                // These headers use darker colours than the type 2 and type 3 headers.
                final int ti2 = ChatLayout.getSizeIndex();
                final int ts = ChatLayout.textSizes[ti2];
                final TextStyle ch = new TextStyle(ChatLayout.textSize);
                ch.foreColor = new ArgbColor(64, 32, 0);
                ch.fontSize = ts;
                FontTable.clampFont(ch);
                final TextStyle nameStyle = new TextStyle(ChatLayout.textSize);
                nameStyle.foreColor = new ArgbColor(64, 0, 0);
                nameStyle.fontSize = ts;
                FontTable.clampFont(nameStyle);
                String timeText = TT365.formatTime(timestamp3, false);
                final TextInputMessage textInputMessage = new TextInputMessage(chatFrame.leftPanel, -1, (byte) 1, (byte) 0);
                TextInputMessage.appendText(textInputMessage, String.valueOf(timeText) + "  ", ch);
                textInputMessage.lastTime = timestamp3;
                TextInputMessage.appendText(textInputMessage, String.valueOf(msgId2) + ": ", nameStyle);
                textInputMessage.startTime = chatId;
                textInputMessage.text = msgId2;
                chatFrame.leftPanel.insertElement(textInputMessage, false);

                // An image stored as the last item is rendered first, right after the header. It
                // is excluded from the item loop by lowering imageIndex to count - 1.
                int imageIndex = itemCount;
                if (itemCount > 0 && buffer[itemCount - 1][0] == MessageBlock.TYPE_IMAGE) {
                    final ImageMessage imageMessage = (ImageMessage) MessageBlock.parse(buffer[itemCount - 1]);
                    imageIndex = itemCount - 1;
                    File imageFile = null;
                    // Only images with positive flags get a local file. It lives under
                    // groupDataDir when the code is 1 (keyed by extra) and under peerDataDir
                    // otherwise (keyed by the sender), at
                    // <id>/chatHis/page<page>/imgs/<description>. Example: id 123 and page 2 give
                    // groupDataDir/123/chatHis/page2/imgs/<description>. Otherwise insertHtml
                    // receives null.
                    if (imageMessage.flags > 0) {
                        final boolean isSelf = msgCode == 1;
                        final String id = (msgCode == 1) ? extra : msgId2;
                        final long p = TT365.nameToId(id);
                        File localDir = null;
                        if (isSelf) {
                            localDir = new File(TT365.groupDataDir, new StringBuilder().append(p).toString());
                        } else {
                            localDir = new File(TT365.peerDataDir, new StringBuilder().append(p).toString());
                        }
                        final File historyDir = new File(localDir, "chatHis");
                        final File pageFile = new File(historyDir, "page" + page);
                        final File imageDir = new File(pageFile, "imgs");
                        imageFile = resolveChild(imageDir, imageMessage.description);
                    }
                    chatFrame.leftPanel.insertHtml(imageFile, imageMessage, false);
                }
                // When an image came first and other items remain, a separator and a repeated
                // header start a second block for them. Example: three items with an image last
                // render header, image, separator, header, then items 0 and 1. A lone image item
                // renders only header and image.
                if (imageIndex != itemCount && imageIndex > 0) {
                    final PlainMessage pm2 = new PlainMessage();
                    chatFrame.leftPanel.insertElement(pm2, false);
                    timeText = TT365.formatTime(timestamp3, false);
                    final TextInputMessage msg3 = new TextInputMessage(chatFrame.leftPanel, -1, (byte) 1, (byte) 0);
                    TextInputMessage.appendText(msg3, String.valueOf(timeText) + "  ", ch);
                    msg3.lastTime = timestamp3;
                    TextInputMessage.appendText(msg3, String.valueOf(msgId2) + ": ", nameStyle);
                    msg3.startTime = chatId;
                    msg3.text = msgId2;
                    chatFrame.leftPanel.insertElement(msg3, false);
                }
                for (int i = 0; i < imageIndex; ++i) {
                    final MessageBlock packet = MessageBlock.parse(buffer[i]);
                    final byte packetType = packet.kind;
                    if (packetType == MessageBlock.TYPE_PROFILE) {
                        final ProfilePacket profilePacket = (ProfilePacket) packet;
                        chatFrame.leftPanel.appendText(profilePacket.nickname, profilePacket.profile, false);
                    } else if (packetType == MessageBlock.TYPE_LINK) {
                        final LinkPacket linkPacket = (LinkPacket) packet;
                        final LinkItem linkItem = new LinkItem(linkPacket, chatFrame.leftPanel, (byte) 0);
                        linkItem.bounds = linkItem.measure();
                        chatFrame.leftPanel.insertElement(linkItem, false);
                    } else if (packetType == MessageBlock.TYPE_CONTACT) {
                        final ContactPacket cb = (ContactPacket) packet;
                        final CallItem ti3 = new CallItem(cb, chatFrame.leftPanel, (byte) 0);
                        ti3.bounds = ti3.measure();
                        chatFrame.leftPanel.insertElement(ti3, false);
                    } else if (packetType == MessageBlock.TYPE_COMMAND) {
                        final CommandPacket cp2 = (CommandPacket) packet;
                        // The emoticon sheet is loaded on first need, and the same bitmap is
                        // attached to every command packet.
                        if (ChatManager.emoticonImage == null) {
                            loadEmoticonImage();
                        }
                        cp2.attachment = ChatManager.emoticonImage;
                        cp2.priority = ChatLayout.lineHeight;
                        cp2.channel = ChatLayout.lineHeight;
                        chatFrame.leftPanel.insertEmoticon(cp2, false);
                    } else if (packetType == MessageBlock.TYPE_FILE_ELEMENT) {
                        // Frame data is loaded from receivedFilesDir/<chatId>/<fileName>, and its
                        // frame width and height become the element's size hints. The chat id read
                        // after the items therefore decides which folder is searched.
                        final FileElement fe = (FileElement) packet;
                        final File imgDir = new File(TT365.receivedFilesDir, new StringBuilder().append(chatId).toString());
                        final File fdFile = resolveChild(imgDir, fe.fileName);
                        final FrameCursor br = FrameCursor.load(fdFile);
                        fe.header = br;
                        fe.widthHint = br.frames.width;
                        fe.heightHint = br.frames.height;
                        chatFrame.leftPanel.insertFileElement(fe, false);
                    } else if (packetType == MessageBlock.TYPE_IMAGE_PACKET) {
                        final ImagePacket ip = (ImagePacket) packet;
                        // Image packets use the same per-sender imgs folder as the trailing image,
                        // keyed by imageId.
                        final boolean isSelf2 = msgCode == 1;
                        final String id2 = (msgCode == 1) ? extra : msgId2;
                        final long p2 = TT365.nameToId(id2);
                        File localDir2 = null;
                        if (isSelf2) {
                            localDir2 = new File(TT365.groupDataDir, new StringBuilder().append(p2).toString());
                        } else {
                            localDir2 = new File(TT365.peerDataDir, new StringBuilder().append(p2).toString());
                        }
                        final File historyDir2 = new File(localDir2, "chatHis");
                        final File pageFile2 = new File(historyDir2, "page" + page);
                        final File imageDir2 = new File(pageFile2, "imgs");
                        final File imgFile = resolveChild(imageDir2, ip.imageId);
                        ChatFrame.sendImageFile(chatFrame.leftPanel, imgFile, false);
                    } else if (packetType == MessageBlock.TYPE_AUDIO) {
                        // Audio items are read from their raw bytes: an 8-byte length at 5, a
                        // prefixed name at 13, and the audio data right after the name. The temp
                        // file's extension is the text after the name's last dot, or amr when
                        // there is none; for example, v.wav gives wav and voice gives amr.
                        final byte[] ab = buffer[i];
                        final long audioLength = ByteCodec.decodeLong(ab, 5);
                        final String audioName = ByteCodec.decodeUtf8Prefixed(ab, 13, outLen);
                        int dataOffset = 13 + outLen[0];
                        String file2Str = "amr";
                        final int dotIndex = audioName.lastIndexOf(".");
                        if (dotIndex != -1) {
                            file2Str = audioName.substring(dotIndex + 1);
                        }
                        // Open and write failures are swallowed, and the clip is added only when
                        // the temp file exists afterwards.
                        final File file2 = FileUtil.createTempFile(file2Str);
                        FileOutputStream fos = null;
                        int asize = 0;
                        try {
                            fos = new FileOutputStream(file2);
                            asize = (int) audioLength;
                        } catch (final Throwable e2) {
                            fos = null;
                        }
                        if (fos != null) {
                            try {
                                fos.write(ab, dataOffset, asize);
                            } catch (final Throwable e2) {
                            }
                        }
                        FileUtil.syncAndClose(fos);
                        if (file2.exists()) {
                            ChatFrame.sendAudioFile(chatFrame.leftPanel, file2, false);
                        }
                    } else if (packetType == MessageBlock.TYPE_FILE) {
                        // Resolves both the thumbnail (remoteName) and the local file (localName)
                        // in the imgs folder. The thumbnail is loaded only when present. A new
                        // FilePacket marked unfinished is inserted, with the record's chat id as
                        // its offset.
                        final FilePacket fp = (FilePacket) packet;
                        final boolean isSelf2 = msgCode == 1;
                        final String id2 = (msgCode == 1) ? extra : msgId2;
                        final long p2 = TT365.nameToId(id2);
                        File localDir2 = null;
                        if (isSelf2) {
                            localDir2 = new File(TT365.groupDataDir, new StringBuilder().append(p2).toString());
                        } else {
                            localDir2 = new File(TT365.peerDataDir, new StringBuilder().append(p2).toString());
                        }
                        final File historyDir2 = new File(localDir2, "chatHis");
                        final File pageFile2 = new File(historyDir2, "page" + page);
                        final File imageDir2 = new File(pageFile2, "imgs");
                        final File imgFile = resolveChild(imageDir2, fp.remoteName);
                        final File req = resolveChild(imageDir2, fp.localName);
                        final FilePacket fi2 = new FilePacket();
                        fi2.fileInfo = new BitmapHolder();
                        if (imgFile.exists()) {
                            BitmapHolder.loadFromFile(fi2.fileInfo, imgFile, 1);
                        }
                        fi2.offset = chatId;
                        fi2.finished = false;
                        fi2.localName = fp.localName;
                        fi2.localFile = req;
                        fi2.remoteName = fp.remoteName;
                        fi2.thumbFile = imgFile;
                        fi2.fileType = fp.fileType;
                        chatFrame.leftPanel.insertVideo(fi2, false);
                    } else if (packetType == MessageBlock.TYPE_UNKNOWN) {
                        // not shown in the history
                    }
                }
                // Closes the type 1 record after its items.
                final PlainMessage msg3 = new PlainMessage();
                chatFrame.leftPanel.insertElement(msg3, false);
            }
        }
    }

    /**
     * Own-message counterpart of appendHistoryMessage, used when the record's card flag is
     * positive. Headers always show TT365.currentName with TT365.currentItem.id. Each header gets
     * a colour level from the Marker in sl whose key matches the record's id, defaulting to 1.
     * Type 1 uses a different byte layout and takes its time from the record instead of the
     * payload, and type 2 builds its panel with mode 1 instead of 2.
     */
    private static void appendHistoryMessageWithCard(final byte type, final long timestamp, final byte[] data, final int page, final ChatFrame chatFrame, final SortedEntryList sl) {
        System.out.println("==================TT appendMy! bs.length=" + data.length);
        if (type == 3) {
            final int offset = 0;
            final int status = ByteCodec.decodeInt(data, offset);
            final int offset2 = offset + 4;
            final int imageWidth = ByteCodec.decodeInt(data, offset2);
            final int offset3 = offset2 + 4;
            final int imageHeight = ByteCodec.decodeInt(data, offset3);
            final int offset4 = offset3 + 4;
            final int fileSize = ByteCodec.decodeInt(data, offset4);
            // A record too short to hold the id keeps -1, which then goes to both the Marker
            // lookup and the header.
            short msgId = -1;
            if (26 <= data.length) {
                msgId = ByteCodec.decodeShort(data, 24);
            }
            byte color = 1;
            if (sl != null) {
                final Marker marker = SortedEntryList.find(sl, msgId);
                if (marker != null) {
                    color = marker.level;
                }
            }
            final int ti = ChatLayout.getSizeIndex();
            final int ts = ChatLayout.textSizes[ti];
            final TextInputMessage msg = new TextInputMessage(chatFrame.leftPanel, msgId, color, (byte) 1);
            final TextStyle ch = new TextStyle(ChatLayout.textSize);
            ch.foreColor = new ArgbColor(128, 64, 0);
            ch.fontSize = ts;
            FontTable.clampFont(ch);
            String timeText = TT365.formatTime(timestamp, false);
            TextInputMessage.appendText(msg, String.valueOf(timeText) + "  ", ch);
            msg.lastTime = timestamp;
            final TextStyle nameStyle = new TextStyle(ChatLayout.textSize);
            nameStyle.foreColor = new ArgbColor(128, 0, 0);
            nameStyle.fontSize = ts;
            FontTable.clampFont(nameStyle);
            TextInputMessage.appendText(msg, String.valueOf(TT365.currentName) + ": ", nameStyle);
            msg.startTime = TT365.currentItem.id;
            msg.text = TT365.currentName;
            chatFrame.leftPanel.insertElement(msg, false);
            final BurnImageWidget bi = new BurnImageWidget(chatFrame.leftPanel, timestamp, msgId, (byte) 0);
            bi.imageWidth = imageWidth;
            bi.imageHeight = imageHeight;
            bi.fileSize = fileSize;
            bi.state = status;
            bi.bounds = bi.computeBounds(ChatFrame.voiceState);
            chatFrame.leftPanel.insertElement(bi, false);
            final PlainMessage pm = new PlainMessage();
            chatFrame.leftPanel.insertElement(pm, false);
            chatFrame.leftPanel.scrollDirty = true;
        } else if (type == 2) {
            final int[] outLen = new int[1];
            int offset = 2;
            final long timestamp2 = ByteCodec.decodeLong(data, offset);
            offset += 8;
            final long offset2 = ByteCodec.decodeLong(data, offset);
            offset += 8;
            final long offset3 = ByteCodec.decodeLong(data, offset);
            offset += 8;
            ByteCodec.decodeUtf8Prefixed(data, offset, outLen);
            offset += outLen[0];
            final String msgId2 = ByteCodec.decodeUtf8Prefixed(data, offset, outLen);
            offset += outLen[0] + 8;
            final byte fstatus = data[offset++];
            final String fileName = ByteCodec.decodeUtf8Prefixed(data, offset, outLen);
            final FileTransferPanel fi = new FileTransferPanel(1, chatFrame.leftPanel, 0);
            fi.fileId = offset2;
            fi.file = new File(fileName);
            if (fi.file.exists()) {
                fi.fileName = fi.file.getName();
                fi.fileSize = (int) fi.file.length();
            }
            fi.totalBytes = offset3;
            fi.selfId = TT365.currentName;
            fi.peerId = msgId2;
            fi.state = fstatus;
            chatFrame.addTransfer(fi);
            final int ti = ChatLayout.getSizeIndex();
            final int ts = ChatLayout.textSizes[ti];
            final TextInputMessage msg = new TextInputMessage(chatFrame.leftPanel, -1, (byte) 1, (byte) 2);
            final TextStyle ch = new TextStyle(ChatLayout.textSize);
            ch.foreColor = new ArgbColor(128, 64, 0);
            ch.fontSize = ts;
            FontTable.clampFont(ch);
            final String timeText = TT365.formatTime(timestamp2, false);
            TextInputMessage.appendText(msg, String.valueOf(timeText) + "  ", ch);
            msg.lastTime = timestamp2;
            final TextStyle nameStyle = new TextStyle(ChatLayout.textSize);
            nameStyle.foreColor = new ArgbColor(128, 0, 0);
            nameStyle.fontSize = ts;
            FontTable.clampFont(nameStyle);
            TextInputMessage.appendText(msg, String.valueOf(TT365.currentName) + ": ", nameStyle);
            msg.startTime = TT365.currentItem.id;
            msg.text = TT365.currentName;
            chatFrame.leftPanel.insertElement(msg, false);
            fi.bounds = fi.layout(ChatFrame.voiceState);
            chatFrame.leftPanel.insertElement(fi, false);
            final PlainMessage pm = new PlainMessage();
            chatFrame.leftPanel.insertElement(pm, false);
        } else if (type == 1) {
            final int[] outLen = new int[1];
            int offset = 0;
            final byte msgCode = data[offset++];
            String msgId2;
            if (msgCode == 3) {
                ByteCodec.decodeUtf8Prefixed(data, offset, outLen);
                offset += outLen[0];
                ByteCodec.decodeUtf8Prefixed(data, offset, outLen);
                offset += outLen[0];
                msgId2 = "";
            } else {
                msgId2 = ByteCodec.decodeUtf8Prefixed(data, offset, outLen);
                offset += outLen[0];
                if (msgCode == 2) {
                    ByteCodec.decodeUtf8Prefixed(data, offset, outLen);
                    offset += outLen[0];
                }
            }
            ++offset;
            final short msgId2Short = ByteCodec.decodeShort(data, offset);
            final short itemCount = ByteCodec.decodeShort(data, offset + 2);
            offset += 2 + 2 + 2;
            final byte[][] buffer = new byte[itemCount][];
            byte color = 1;
            if (sl != null) {
                final Marker marker = SortedEntryList.find(sl, msgId2Short);
                if (marker != null) {
                    color = marker.level;
                }
            }
            // A count of zero renders nothing for the record.
            if (itemCount > 0) {
                for (int i = 0; i < itemCount; ++i) {
                    final short itemLength2 = ByteCodec.decodeShort(data, offset);
                    offset += 2;
                    buffer[i] = new byte[itemLength2];
                    System.arraycopy(data, offset, buffer[i], 0, itemLength2);
                    offset += itemLength2;
                }
                // File items here use the current user's id as their offset, since this layout
                // carries no chat id.
                final long orgIP = TT365.currentItem.id;
                final int ti2 = ChatLayout.getSizeIndex();
                final int ts = ChatLayout.textSizes[ti2];
                final TextStyle ch = new TextStyle(ChatLayout.textSize);
                ch.foreColor = new ArgbColor(64, 32, 0);
                ch.fontSize = ts;
                FontTable.clampFont(ch);
                final TextStyle nameStyle = new TextStyle(ChatLayout.textSize);
                nameStyle.foreColor = new ArgbColor(64, 0, 0);
                nameStyle.fontSize = ts;
                FontTable.clampFont(nameStyle);
                String timeText = TT365.formatTime(timestamp, false);
                final TextInputMessage textInputMessage = new TextInputMessage(chatFrame.leftPanel, msgId2Short, color, (byte) 0);
                TextInputMessage.appendText(textInputMessage, String.valueOf(timeText) + "  ", ch);
                textInputMessage.lastTime = timestamp;
                TextInputMessage.appendText(textInputMessage, String.valueOf(TT365.currentName) + ": ", nameStyle);
                textInputMessage.startTime = TT365.currentItem.id;
                textInputMessage.text = TT365.currentName;
                chatFrame.leftPanel.insertElement(textInputMessage, false);
                int imageIndex = itemCount;
                if (itemCount > 0 && buffer[itemCount - 1][0] == MessageBlock.TYPE_IMAGE) {
                    final ImageMessage imageMessage = (ImageMessage) MessageBlock.parse(buffer[itemCount - 1]);
                    imageIndex = itemCount - 1;
                    File imageFile = null;
                    if (imageMessage.flags > 0) {
                        final boolean isSelf = msgCode == 1;
                        // Folders are keyed by the target read from the payload instead of the
                        // sender. The folder choice by code and the path below match the peer
                        // renderer.
                        final long p = TT365.nameToId(msgId2);
                        File localDir = null;
                        if (isSelf) {
                            localDir = new File(TT365.groupDataDir, new StringBuilder().append(p).toString());
                        } else {
                            localDir = new File(TT365.peerDataDir, new StringBuilder().append(p).toString());
                        }
                        final File historyDir = new File(localDir, "chatHis");
                        final File pageFile = new File(historyDir, "page" + page);
                        final File imageDir = new File(pageFile, "imgs");
                        imageFile = resolveChild(imageDir, imageMessage.description);
                    }
                    chatFrame.leftPanel.insertHtml(imageFile, imageMessage, false);
                }
                if (imageIndex != itemCount && imageIndex > 0) {
                    final PlainMessage pm2 = new PlainMessage();
                    chatFrame.leftPanel.insertElement(pm2, false);
                    timeText = TT365.formatTime(timestamp, false);
                    final TextInputMessage msg3 = new TextInputMessage(chatFrame.leftPanel, msgId2Short, color, (byte) 0);
                    TextInputMessage.appendText(msg3, String.valueOf(timeText) + "  ", ch);
                    msg3.lastTime = timestamp;
                    TextInputMessage.appendText(msg3, String.valueOf(TT365.currentName) + ": ", nameStyle);
                    msg3.startTime = TT365.currentItem.id;
                    msg3.text = TT365.currentName;
                    chatFrame.leftPanel.insertElement(msg3, false);
                }
                for (int i = 0; i < imageIndex; ++i) {
                    final MessageBlock packet = MessageBlock.parse(buffer[i]);
                    final byte packetType = packet.kind;
                    if (packetType == MessageBlock.TYPE_PROFILE) {
                        final ProfilePacket profilePacket = (ProfilePacket) packet;
                        chatFrame.leftPanel.appendText(profilePacket.nickname, profilePacket.profile, false);
                    } else if (packetType == MessageBlock.TYPE_LINK) {
                        final LinkPacket linkPacket = (LinkPacket) packet;
                        final LinkItem linkItem = new LinkItem(linkPacket, chatFrame.leftPanel, (byte) 0);
                        linkItem.bounds = linkItem.measure();
                        chatFrame.leftPanel.insertElement(linkItem, false);
                    } else if (packetType == MessageBlock.TYPE_CONTACT) {
                        final ContactPacket cb = (ContactPacket) packet;
                        final CallItem ti3 = new CallItem(cb, chatFrame.leftPanel, (byte) 0);
                        ti3.bounds = ti3.measure();
                        chatFrame.leftPanel.insertElement(ti3, false);
                    } else if (packetType == MessageBlock.TYPE_COMMAND) {
                        final CommandPacket cp2 = (CommandPacket) packet;
                        if (ChatManager.emoticonImage == null) {
                            loadEmoticonImage();
                        }
                        cp2.attachment = ChatManager.emoticonImage;
                        cp2.priority = ChatLayout.lineHeight;
                        cp2.channel = ChatLayout.lineHeight;
                        chatFrame.leftPanel.insertEmoticon(cp2, false);
                    } else if (packetType == MessageBlock.TYPE_FILE_ELEMENT) {
                        final FileElement fe = (FileElement) packet;
                        // Own file elements are looked up directly in localFilesDir rather than in
                        // a per-chat folder.
                        final File fd = resolveChild(new File(TT365.localFilesDir, "."), fe.fileName);
                        final FrameCursor br = FrameCursor.load(fd);
                        fe.header = br;
                        fe.widthHint = br.frames.width;
                        fe.heightHint = br.frames.height;
                        chatFrame.leftPanel.insertFileElement(fe, false);
                    } else if (packetType == MessageBlock.TYPE_IMAGE_PACKET) {
                        final ImagePacket ip = (ImagePacket) packet;
                        final boolean isSelf2 = msgCode == 1;
                        final long p2 = TT365.nameToId(msgId2);
                        File localDir2 = null;
                        if (isSelf2) {
                            localDir2 = new File(TT365.groupDataDir, new StringBuilder().append(p2).toString());
                        } else {
                            localDir2 = new File(TT365.peerDataDir, new StringBuilder().append(p2).toString());
                        }
                        final File historyDir2 = new File(localDir2, "chatHis");
                        final File pageFile2 = new File(historyDir2, "page" + page);
                        final File imageDir2 = new File(pageFile2, "imgs");
                        final File imgFile = resolveChild(imageDir2, ip.imageId);
                        ChatFrame.sendImageFile(chatFrame.leftPanel, imgFile, false);
                    } else if (packetType == MessageBlock.TYPE_AUDIO) {
                        final byte[] ab = buffer[i];
                        final long audioLength2 = ByteCodec.decodeLong(ab, 5);
                        final String audioName2 = ByteCodec.decodeUtf8Prefixed(ab, 13, outLen);
                        final int dataOffset2 = 13 + outLen[0];
                        String file2Str = "amr";
                        final int dotIndex2 = audioName2.lastIndexOf(".");
                        if (dotIndex2 != -1) {
                            file2Str = audioName2.substring(dotIndex2 + 1);
                        }
                        final File file3 = FileUtil.createTempFile(file2Str);
                        FileOutputStream fos2 = null;
                        int asize2 = 0;
                        try {
                            fos2 = new FileOutputStream(file3);
                            asize2 = (int) audioLength2;
                        } catch (final Throwable e3) {
                            fos2 = null;
                        }
                        if (fos2 != null) {
                            try {
                                fos2.write(ab, dataOffset2, asize2);
                            } catch (final Throwable e3) {
                            }
                        }
                        FileUtil.syncAndClose(fos2);
                        if (file3.exists()) {
                            ChatFrame.sendAudioFile(chatFrame.leftPanel, file3, false);
                        }
                    } else if (packetType == MessageBlock.TYPE_FILE) {
                        final FilePacket fp = (FilePacket) packet;
                        final boolean isSelf2 = msgCode == 1;
                        final long p2 = TT365.nameToId(msgId2);
                        File localDir2 = null;
                        if (isSelf2) {
                            localDir2 = new File(TT365.groupDataDir, new StringBuilder().append(p2).toString());
                        } else {
                            localDir2 = new File(TT365.peerDataDir, new StringBuilder().append(p2).toString());
                        }
                        final File historyDir2 = new File(localDir2, "chatHis");
                        final File pageFile2 = new File(historyDir2, "page" + page);
                        final File imageDir2 = new File(pageFile2, "imgs");
                        final File imgFile = resolveChild(imageDir2, fp.remoteName);
                        final File req = resolveChild(imageDir2, fp.localName);
                        final FilePacket fi2 = new FilePacket();
                        fi2.fileInfo = new BitmapHolder();
                        if (imgFile.exists()) {
                            BitmapHolder.loadFromFile(fi2.fileInfo, imgFile, 1);
                        }
                        fi2.offset = orgIP;
                        fi2.finished = false;
                        fi2.localName = fp.localName;
                        fi2.localFile = req;
                        fi2.remoteName = fp.remoteName;
                        fi2.thumbFile = imgFile;
                        fi2.fileType = fp.fileType;
                        chatFrame.leftPanel.insertVideo(fi2, false);
                    } else if (packetType == MessageBlock.TYPE_UNKNOWN) {
                        // not shown in the history
                    }
                }
                final PlainMessage msg3 = new PlainMessage();
                chatFrame.leftPanel.insertElement(msg3, false);
            }
        }
    }

    /**
     * Updates the presence code and text, and sends a type 55 block only when one of them changed.
     * A null text counts as empty. The block is the code byte followed by the prefixed UTF-8 text.
     * Both fields change before sending, and errors are swallowed. A failed send therefore skips
     * the currentItem update, and sendMessage replaces the new values with its offline status.
     * Example: setStatus(2, null) while the code is 0 queues code 2 with empty text.
     */
    public static void setStatus(final int s, final String status) {
        try {
            final byte oldStatus = ChatManager.statusCode;
            ChatManager.statusCode = (byte) s;
            final String oldSignature = ChatManager.statusText;
            ChatManager.statusText = ((status == null) ? "" : status);
            String str1 = oldSignature;
            if (str1 == null) {
                str1 = "";
            }
            if (ChatManager.statusCode != oldStatus || !ChatManager.statusText.equals(str1)) {
                final DataBlock block = new DataBlock();
                block.type = 55;
                final byte[] ab = ByteCodec.encodeUtf8Prefixed(ChatManager.statusText);
                block.data = new byte[ab.length + 1];
                block.data[0] = ChatManager.statusCode;
                System.arraycopy(ab, 0, block.data, 1, ab.length);
                sendMessage(block);
                // The current user's node mirrors the new status only after the block is queued.
                if (TT365.currentItem != null && TT365.currentItem.history != null) {
                    TT365.currentItem.history.state = ChatManager.statusCode;
                    TT365.currentItem.signature = ChatManager.statusText;
                }
            }
        } catch (final Throwable e) {
        }
    }

    /**
     * Fills a new frame with a short recap of its saved history. It restores the message counter
     * into messageSeq, loads the current page's bytes and Marker list, and replays the last two
     * records between a header and a footer line. When the page is missing or holds 14 bytes or
     * fewer, only messageSeq is set. Any failure is printed and leaves whatever was already
     * inserted.
     */
    private static void appendHistory(final ChatFrame chatFrame, final boolean p2pMode) {
        try {
            final TreeNode history = chatFrame.session;
            final String peerKey = history.name;
            final String ggKey = p2pMode ? history.ggPid : "";
            final long chatId = history.id;
            final short savedCursor = ChatHistory.loadSayNo(chatId, p2pMode);
            chatFrame.messageSeq = savedCursor;
            System.out.println("=========TT appendHis, sayno=" + savedCursor);
            final short page = ChatHistory.loadCurrentPageIndex(history.id, p2pMode);
            final byte[] bs = ChatHistory.loadPageBytes(history.id, page, history.history, p2pMode);
            final SortedEntryList entryList = ChatHistory.loadMessages(history.id, page, history.history);
            if (bs != null && bs.length > 14) {
                // locate the last two records of the page
                int offsetPrevious = -1;
                int offsetLast = -1;
                final int offset = 0;
                // Each record is a 4-byte length L followed by L bytes: an 8-byte time, a type
                // byte, a card flag byte and L - 10 payload bytes, so the next record starts at
                // cur + 4 + L. Example: records with L of 30 and 20 in a 58-byte page start at 0
                // and 34. The walk stops at 58, leaving previous at 0 and last at 34.
                for (int cur = offset; cur + 14 < bs.length; cur = cur + 4 + ByteCodec.decodeInt(bs, cur)) {
                    offsetPrevious = offsetLast;
                    offsetLast = cur;
                }
                if (offsetLast == -1) {
                    return;
                }
                final TextStyle c = new TextStyle(ChatLayout.textSize);
                final int ti = ChatLayout.getSizeIndex();
                final int ts = ChatLayout.textSizes[ti];
                // Header and footer use three quarters of the text size, with a minimum of 8. Size
                // 12 gives 9; size 9 gives 7, which is raised to 8.
                c.fontSize = (ts - ts / 4 < 8) ? 8 : (ts - ts / 4);
                c.foreColor = new ArgbColor(192, 192, 192);
                final TextStreamMessage textStreamMessage1 = new TextStreamMessage(chatFrame.leftPanel);
                TextStreamMessage.appendText(textStreamMessage1, "上回说到", c);
                chatFrame.leftPanel.insertElement(textStreamMessage1, false);
                final PlainMessage msg1 = new PlainMessage();
                chatFrame.leftPanel.insertElement(msg1, false);
                // Previous comes before last, so the recap keeps their saved order. A page with a
                // single record yields only the last one.
                final int[] offsets = { offsetPrevious, offsetLast };
                for (int i = 0; i < offsets.length; ++i) {
                    if (offsets[i] != -1) {
                        final int offset2 = offsets[i];
                        final int blockLength = ByteCodec.decodeInt(bs, offset2);
                        final long timestamp = ByteCodec.decodeLong(bs, offset2 + 4);
                        final byte msgType = bs[offset2 + 12];
                        final byte hasCard = bs[offset2 + 13];
                        // Records whose length falls outside 10..10240 are not displayed, although
                        // the walk above already stepped over them.
                        if (blockLength >= 10 && blockLength <= 10240) {
                            final byte[] bb = new byte[blockLength - 10];
                            final int dataOffset = offset2 + 14;
                            final int len = blockLength - 10;
                            System.arraycopy(bs, dataOffset, bb, 0, len);
                            // A card flag of zero or less renders the record as the other side's
                            // message. A positive flag renders it as the current user's, with the
                            // Marker list for colouring.
                            if (hasCard <= 0) {
                                appendHistoryMessage(msgType, timestamp, bb, page, chatFrame);
                            } else {
                                appendHistoryMessageWithCard(msgType, timestamp, bb, page, chatFrame, entryList);
                            }
                        }
                    }
                }
                final TextStreamMessage textStreamMessage2 = new TextStreamMessage(chatFrame.leftPanel);
                TextStreamMessage.appendText(textStreamMessage2, "以上是聊天历史", c);
                chatFrame.leftPanel.insertElement(textStreamMessage2, false);
                final PlainMessage msg2 = new PlainMessage();
                chatFrame.leftPanel.insertElement(msg2, false);
            }
        } catch (final Throwable e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Queues a frame on the relay connection, starting it on demand. Without a relay thread, a
     * logout frame (kind 7) is not sent; it only sets relayLoggedOut. Any other frame requires
     * TT365.nearbyLoggedIn, or an ImageException is thrown. Any failure is logged, marks
     * relayLoggedOut for logout frames, and is rethrown to the caller.
     */
    public static void sendRelayMessage(final Frame block) throws ImageException {
        if (block == null) {
            return;
        }
        try {
            if (ChatManager.relayThread == null) {
                if (block.kind == 7) {
                    ChatManager.relayLoggedOut = true;
                } else {
                    if (!TT365.nearbyLoggedIn) {
                        throw new ImageException("You has logout Nearby!");
                    }
                    startRelayThread();
                    ChatManager.relayThread.enqueue(block);
                }
            } else {
                ChatManager.relayThread.enqueue(block);
            }
        } catch (final Throwable e) {
            Log.i("KKK", "ex1=" + e.toString());
            if (block.kind == 7) {
                ChatManager.relayLoggedOut = true;
            }
            throw e;
        }
    }

    /**
     * Queues a file offer and announces it with a type 64 block. The caller's FileInfo may be
     * changed: its length id is raised to one past the last queued id when not already greater, so
     * a last id of 42 turns 40 into 43. The block holds a zero byte, the prefixed path, the
     * encoded id, the encoded state and the prefixed name. When flag2 is set it goes out through
     * the relay connection as a Frame, otherwise through sendMessage; either way the entry stays
     * queued even if sending throws.
     */
    public static void addFileToSendQueue(final FileInfo f, final boolean flag2) throws ImageException {
        System.out.println("TT addToSendFile!");
        synchronized (pendingFiles) {
            // keep the ids of queued files strictly increasing
            if (pendingFiles.size() > 0 && f.length <= ((FileInfo)ChatManager.pendingFiles.get(ChatManager.pendingFiles.size()-1)).length) {
            	f.length = ((FileInfo)ChatManager.pendingFiles.get(ChatManager.pendingFiles.size()-1)).length + 1;
            }
        	ChatManager.pendingFiles.add(f);
        }
        final DataBlock block = new DataBlock();
        block.type = 64;
        final byte[] pathData = ByteCodec.encodeUtf8Prefixed(f.path);
        final byte[] lengthData = ByteCodec.encodeLong(f.length);
        final byte[] stateData = ByteCodec.encodeLong(f.state);
        final byte[] nameData = ByteCodec.encodeUtf8Prefixed(f.name);
        block.data = new byte[pathData.length + 1 + lengthData.length + stateData.length + nameData.length];
        block.data[0] = 0;
        System.arraycopy(pathData, 0, block.data, 1, pathData.length);
        System.arraycopy(lengthData, 0, block.data, 1 + pathData.length, lengthData.length);
        System.arraycopy(stateData, 0, block.data, 1 + pathData.length + lengthData.length, stateData.length);
        System.arraycopy(nameData, 0, block.data, 1 + pathData.length + lengthData.length + stateData.length, nameData.length);
        if (flag2) {
            final Frame frame = new Frame();
            frame.kind = block.type;
            frame.data = block.data;
            sendRelayMessage(frame);
        } else {
            sendMessage(block);
            System.out.println("after TT.addTTMsg, SendFile2!");
        }
    }

    /**
     * Sends a type 21 block holding only the prefixed text, and only when the text changes. The
     * presence code is neither changed nor sent. Null counts as empty, and errors are swallowed
     * after statusText has already been updated.
     */
    public static void setSignature(final String text) {
        try {
            final String oldSignature = ChatManager.statusText;
            ChatManager.statusText = ((text == null) ? "" : text);
            final String oldText = ChatManager.statusText;
            String str1 = oldSignature;
            if (str1 == null) {
                str1 = "";
            }
            if (!oldText.equals(str1)) {
                final DataBlock block = new DataBlock();
                block.type = 21;
                block.data = ByteCodec.encodeUtf8Prefixed(ChatManager.statusText);
                sendMessage(block);
            }
        } catch (final Throwable e) {
        }
    }

    /**
     * The put helpers ignore a null key or value and swallow any error, so a store that fails is
     * silent; an existing entry under the same key is replaced.
     */
    public static void putPeerInfo(final String key, final SaveData data) {
        if (data == null || key == null) {
            return;
        }
        try {
            synchronized (ChatManager.peerInfos) {
                ChatManager.peerInfos.put(key, data);
            }
        } catch (final Throwable e) {
        }
    }

    /**
     * Same null and error handling as putPeerInfo, for the session table read by getSessionInfo.
     */
    public static void putSessionInfo(final String key, final ChatHistory chatHistory) {
        if (chatHistory == null || key == null) {
            return;
        }
        try {
            synchronized (ChatManager.sessionInfos) {
                ChatManager.sessionInfos.put(key, chatHistory);
            }
        } catch (final Throwable e) {
        }
    }

    /**
     * Same handling, for the profile table read by getProfile and cleared by removeProfile.
     */
    public static void putProfile(final String key, final PhotoAlbumView view) {
        if (view == null || key == null) {
            return;
        }
        try {
            synchronized (ChatManager.profiles) {
                ChatManager.profiles.put(key, view);
            }
        } catch (final Throwable e) {
        }
    }

    /**
     * Same handling, for the group table read by getGroupInfo and cleared by removeGroupInfo.
     */
    public static void putGroupInfo(final String key, final ProfileEditor data) {
        if (data == null || key == null) {
            return;
        }
        try {
            synchronized (ChatManager.groupInfos) {
                ChatManager.groupInfos.put(key, data);
            }
        } catch (final Throwable e) {
        }
    }

    /**
     * Same handling, for the contact table read by getContact and cleared by removeContact.
     */
    public static void putContact(final String key, final WeiboPage page) {
        if (page == null || key == null) {
            return;
        }
        try {
            synchronized (ChatManager.contacts) {
                ChatManager.contacts.put(key, page);
            }
        } catch (final Throwable e) {
        }
    }

    /**
     * Queues a block on the main connection and returns true once it is queued. It returns false
     * for a null block, and for a logout block (type 7) when there is no thread or socket, in
     * which case it only sets loggedOut. A missing connection is started unless logoutRequested is
     * set. On any failure, the status becomes the last statusNames entry with the localized
     * offline text, a logout block also sets loggedOut, and the exception is rethrown.
     */
    public static boolean sendMessage(final DataBlock message) throws ImageException {
        boolean r = false;
        if (message == null) {
            return r;
        }
        try {
            if (ChatManager.sendThread == null || ChatManager.sendThread.socket == null) {
                if (message.type == 7) {
                    ChatManager.loggedOut = true;
                } else {
                    if (ChatManager.logoutRequested) {
                        throw new ImageException("You has logout!");
                    }
                    ChatManager.resetAfterLogout = false;
                    // If a thread exists but its socket is null, startSendThread returns early and
                    // the block goes onto that existing thread's queue.
                    startSendThread();
                    ChatManager.sendThread.enqueue(message);
                    r = true;
                }
            } else {
                ChatManager.sendThread.enqueue(message);
                r = true;
            }
        } catch (final Throwable e) {
            try {
                // Presence drops to the last statusNames index with localized offline text, so the
                // next setStatus call compares against that.
                ChatManager.statusCode = (byte) (ChatManager.statusNames.length - 1);
                ChatManager.statusText = TT365.strings.lookup("offlined");
            } catch (final Throwable e2) {
            }
            e.printStackTrace();
            if (message.type == 7) {
                ChatManager.loggedOut = true;
            }
            throw e;
        }
        return r;
    }

    /**
     * Flushes pending output first, then marks the frame as having new messages.
     */
    public static ChatFrame openGgChatFrame(final TreeNode session) {
        final ChatFrame chatFrame = getOrCreateGgFrame(session);
        if (chatFrame != null) {
            chatFrame.flushPending();
            chatFrame.hasNewMessages = true;
        }
        return chatFrame;
    }

    /**
     * Like getChatFrame, but also flushes and shows the frame. For type 1, openGgChatFrame has
     * already flushed and flagged it, so flushPending runs twice before show.
     */
    public static ChatFrame openChatFrame(final TreeNode session, final int type, final boolean create) {
        final ChatFrame chatFrame = getChatFrame(session, type, create);
        if (chatFrame != null) {
            chatFrame.flushPending();
            chatFrame.show();
        }
        return chatFrame;
    }

    /**
     * Returns null for a null name, a missing entry or a lookup error.
     */
    public static PhotoAlbumView getProfile(final String name) {
        PhotoAlbumView view = null;
        if (name == null) {
            view = null;
            return view;
        }
        try {
            view = null;
            synchronized (ChatManager.profiles) {
                view = (PhotoAlbumView) ChatManager.profiles.get(name);
            }
        } catch (final Throwable t) {
        }
        return view;
    }

    /**
     * The new holder is stored in the field before loading. A failed load therefore still leaves
     * the field non-null, and no later call retries. TT365.mainView must exist to reach the asset
     * manager.
     */
    public static void loadEmoticonImage() {
        if (ChatManager.emoticonImage == null) {
            BitmapHolder.loadFromAssets(
                    ChatManager.emoticonImage = new BitmapHolder(),
                    TT365.mainView.getResources().getAssets(),
                    "tt/iimages/tt_biaoqing_4.png", 1);
        }
    }

    /**
     * Returns null for a null key, a missing entry or any error.
     */
    public static ChatHistory getSessionInfo(final String key) {
        if (key == null) {
            return null;
        }
        try {
            synchronized (ChatManager.sessionInfos) {
                return (ChatHistory) ChatManager.sessionInfos.get(key);
            }
        } catch (final Throwable e) {
            return null;
        }
    }

    /**
     * Removes the by-name frame for whichever of the two names is not the current user, preferring
     * name. Example: with current user me, (me, bob) and (null, bob) remove bob, (alice, bob)
     * removes alice, and (me, me) removes nothing. The frame is only dropped from this table, not
     * disposed, and the other two tables are untouched.
     */
    public static void removeChatFrame(String name, final String key2) {
        try {
            if (name == null || name.equals(TT365.currentName)) {
                if (key2 != null && !key2.equals(TT365.currentName)) {
                    name = key2;
                } else {
                    name = null;
                }
            }
            if (name != null) {
                synchronized (ChatManager.chatFramesByName) {
                    ChatManager.chatFramesByName.remove(name);
                }
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when either name is null. Example: (bob, al) and (al, bob) both give 2albob.
     * The length prefix keeps (ab, c), which gives 2abc, apart from (a, bc), which gives 1abc.
     */
    private static String buildPairKey(final String a, final String b) {
        String key = null;
        if (a == null || b == null) {
            return key;
        }
        try {
            // order-independent key: length of the smaller name, then both names
            final StringBuffer name = new StringBuffer();
            if (a.compareTo(b) <= 0) {
                name.append("" + a.length());
                name.append(a);
                name.append(b);
            } else {
                name.append("" + b.length());
                name.append(b);
                name.append(a);
            }
            key = name.toString();
        } catch (final Throwable t) {
        }
        return key;
    }

    /**
     * Resolves name under dir and keeps the result inside dir. If its canonical path starts with
     * dir's canonical path plus a separator, it is returned as is. Otherwise, or when canonical
     * paths cannot be computed, only the last path element of name is kept, and a bare .. is
     * dropped. Example: ../x resolves to dir/x, while a/b.png stays dir/a/b.png.
     */
    private static File resolveChild(final File dir, final String name) {
        final File file = new File(dir, name);
        try {
            final String base = dir.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(base)) {
                return file;
            }
        } catch (final IOException e) {
        }
        String leaf = new File(name).getName();
        if (leaf.equals("..")) {
            leaf = "";
        }
        return new File(dir, leaf);
    }

    /**
     * Starts the send thread only for a non-empty current name that does not start with sol_, and
     * only when none exists. Creation or start errors are printed and not rethrown, so callers
     * enqueue on whatever sendThread then holds.
     */
    public static void startSendThread() {
        if (TT365.currentName == null || TT365.currentName.equals("")) {
            return;
        }
        if (TT365.currentName.startsWith("sol_")) {
            return;
        }
        if (ChatManager.sendThread != null) {
            return;
        }
        try {
            ChatManager.sendThread = new ConnectionThread();
            ChatManager.sendThread.start();
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores a null key and swallows errors; the remove helpers below follow the same rules.
     */
    public static void removeProfile(final String key) {
        if (key != null) {
            try {
                synchronized (ChatManager.profiles) {
                    ChatManager.profiles.remove(key);
                }
            } catch (final Throwable t) {
            }
        }
    }

    /**
     * Returns null for a null key, a missing entry or a lookup error.
     */
    public static ProfileEditor getGroupInfo(final String item) {
        ProfileEditor progressBar = null;
        if (item == null) {
            progressBar = null;
            return progressBar;
        }
        try {
            progressBar = null;
            synchronized (ChatManager.groupInfos) {
                progressBar = (ProfileEditor) ChatManager.groupInfos.get(item);
            }
        } catch (final Throwable t) {
        }
        return progressBar;
    }

    /**
     * Acts only while resetAfterLogout is set, and clears it first. It then drops
     * TT365.friendStore, shows the nearby panel, resets the view index, and starts the relay
     * thread through TT365.connection when none is running.
     */
    public static void resetConnection() {
        try {
            if (ChatManager.resetAfterLogout) {
                ChatManager.resetAfterLogout = false;
                TT365.friendStore = null;
                TT365View.plazaScreen.showNearbyPanel(true, false);
                TT365View.currentIndex = 0;
                if (TT365.connection.relayThread == null) {
                    TT365.connection.startRelayThread();
                }
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same guards as startSendThread, but errors from creating or starting the relay connection
     * are not caught here.
     */
    public static void startRelayThread() {
        if (TT365.currentName == null || TT365.currentName.equals("")) {
            return;
        }
        if (TT365.currentName.startsWith("sol_")) {
            return;
        }
        if (ChatManager.relayThread != null) {
            return;
        }
        ChatManager.relayThread = new ServerConnection();
        ChatManager.relayThread.start();
    }

    public static void removeGroupInfo(final String key) {
        if (key != null) {
            try {
                synchronized (ChatManager.groupInfos) {
                    ChatManager.groupInfos.remove(key);
                }
            } catch (final Throwable t) {
            }
        }
    }

    /**
     * Returns null for a null key, a missing entry or a lookup error.
     */
    public static WeiboPage getContact(final String item) {
        WeiboPage call = null;
        if (item == null) {
            call = null;
            return call;
        }
        try {
            call = null;
            synchronized (ChatManager.contacts) {
                call = (WeiboPage) ChatManager.contacts.get(item);
            }
        } catch (final Throwable t) {
        }
        return call;
    }

    /**
     * Runs one SyncTask 60 seconds later, on a new Timer created for each call.
     */
    public static void scheduleHeartbeat() {
        new Timer().schedule(new SyncTask(), 60000L);
    }

    /**
     * Runs one KeepAliveTask 60 seconds later, on a new Timer created for each call.
     */
    public static void scheduleReconnect() {
        new Timer().schedule(new KeepAliveTask(), 60000L);
    }

    public static void removeContact(final String key) {
        if (key != null) {
            try {
                synchronized (ChatManager.contacts) {
                    ChatManager.contacts.remove(key);
                }
            } catch (final Throwable t) {
            }
        }
    }

    /**
     * Returns null for a null key, a missing entry or any error.
     */
    public static SaveData getPeerInfo(final String key) {
        if (key == null) {
            return null;
        }
        try {
            synchronized (ChatManager.peerInfos) {
                return (SaveData) ChatManager.peerInfos.get(key);
            }
        } catch (final Throwable e) {
            return null;
        }
    }

    /**
     * Flags each thread as stopped and closes its socket or connection before dropping the
     * reference. The next send can then start a new thread through sendMessage or
     * sendRelayMessage.
     */
    public static void shutdownThreads() {
        try {
            if (ChatManager.sendThread != null) {
                ChatManager.sendThread.stopped = true;
                ChatManager.sendThread.closeSocket();
            }
            ChatManager.sendThread = null;
            if (ChatManager.relayThread != null) {
                ChatManager.relayThread.stopped = true;
                ChatManager.relayThread.closeConnection();
            }
            ChatManager.relayThread = null;
        } catch (final Throwable e) {
        }
    }

    /**
     * Sends a type 7 logout block holding one zero byte. Without a connected send thread it only
     * sets loggedOut and never starts a thread.
     */
    public static void sendLogoutMessage() {
        if (ChatManager.sendThread == null || ChatManager.sendThread.socket == null) {
            ChatManager.loggedOut = true;
        } else {
            try {
                final DataBlock block = new DataBlock();
                final byte[] data = { 0 };
                block.type = 7;
                block.data = data;
                sendMessage(block);
            } catch (final Throwable e) {
                ChatManager.loggedOut = true;
            }
        }
    }

    /**
     * Relay counterpart: a kind 7 frame whose single data byte is also 7. Without a connected
     * relay it only sets relayLoggedOut.
     */
    public static void sendRelayLogout() {
        if (ChatManager.relayThread == null || ChatManager.relayThread.socket == null) {
            ChatManager.relayLoggedOut = true;
        } else {
            try {
                if (ChatManager.relayThread != null) {
                    final Frame request = new Frame();
                    request.kind = 7;
                    request.data = new byte[1];
                    request.data[0] = 7;
                    sendRelayMessage(request);
                }
            } catch (final Throwable e) {
                ChatManager.relayLoggedOut = true;
            }
        }
    }

    public static void doNothing() {
    }

    /**
     * Disposes and then clears the three frame tables in turn. Keys are enumerated outside the
     * lock, and each frame is fetched under it. A failing dispose is swallowed so the remaining
     * frames are still disposed, and each table is cleared even if its enumeration failed.
     */
    public static void flushAllFrames() {
        try {
            final Enumeration e = ChatManager.chatFramesByName.keys();
            while (e.hasMoreElements()) {
                try {
                    final String key = (String) e.nextElement();
                    ChatFrame cf = null;
                    synchronized (ChatManager.chatFramesByName) {
                        cf = (ChatFrame) ChatManager.chatFramesByName.get(key);
                    }
                    if (cf != null) {
                        cf.dispose();
                    }
                } catch (final Throwable t2) {
                }
            }
        } catch (final Throwable t) {
        }
        try {
            synchronized (ChatManager.chatFramesByName) {
                ChatManager.chatFramesByName.clear();
            }
        } catch (final Throwable t3) {
        }
        try {
            final Enumeration e = ChatManager.chatFramesByGgId.keys();
            while (e.hasMoreElements()) {
                try {
                    final String key2 = (String) e.nextElement();
                    ChatFrame cf2 = null;
                    synchronized (ChatManager.chatFramesByGgId) {
                        cf2 = (ChatFrame) ChatManager.chatFramesByGgId.get(key2);
                    }
                    if (cf2 != null) {
                        cf2.dispose();
                    }
                } catch (final Throwable t4) {
                }
            }
        } catch (final Throwable t5) {
        }
        try {
            synchronized (ChatManager.chatFramesByGgId) {
                ChatManager.chatFramesByGgId.clear();
            }
        } catch (final Throwable t6) {
        }
        try {
            final Enumeration e = ChatManager.chatFramesByPair.keys();
            while (e.hasMoreElements()) {
                try {
                    final String key2 = (String) e.nextElement();
                    ChatFrame cf2 = null;
                    synchronized (ChatManager.chatFramesByPair) {
                        cf2 = (ChatFrame) ChatManager.chatFramesByPair.get(key2);
                    }
                    if (cf2 != null) {
                        cf2.dispose();
                    }
                } catch (final Throwable t7) {
                }
            }
        } catch (final Throwable t8) {
        }
        try {
            synchronized (ChatManager.chatFramesByPair) {
                ChatManager.chatFramesByPair.clear();
            }
        } catch (final Throwable t9) {
        }
    }

    /**
     * Builds the back button and the row of page buttons on the first call of any instance. The
     * back button is right-aligned. Its top works out to lineHeight + 5, because chatLayout.top +
     * height equals screenHeight and the 10-pixel height gap is split in half.
     */
    public final void initLayout() {
        if (ChatManager.layoutPending) {
            ChatManager.layoutPending = false;
            ChatManager.chatLayout.left = 0;
            ChatManager.chatLayout.top = TT365.topBarHeight;
            ChatManager.chatLayout.width = ChatLayout.screenWidth;
            ChatManager.chatLayout.height = ChatLayout.screenHeight - TT365.topBarHeight;
            this.backButton = new CellView("返回", 0);
            final int buttonColor = ChatLayout.indexBelow2;
            final int buttonWidth = ChatLayout.lineHeights[buttonColor] * 2 + 8;
            final int buttonHeight = ChatLayout.screenHeight - ChatLayout.lineHeight - 10;
            this.backButton.paintSlot = buttonColor;
            final int baseX = ChatManager.chatLayout.left + ChatManager.chatLayout.width - buttonWidth;
            final int baseY = ChatManager.chatLayout.top + ChatManager.chatLayout.height - (ChatLayout.screenHeight - ChatLayout.lineHeight) + (ChatLayout.screenHeight - ChatLayout.lineHeight - buttonHeight) / 2;
            this.backButton.setBounds(baseX, baseY, buttonWidth, buttonHeight);
            final int pageColor = ChatLayout.indexBelow2;
            final int pageWidth = ChatLayout.lineHeights[pageColor] * 3 + 4;
            final int linkHeight = ChatLayout.screenHeight - ChatLayout.lineHeight - 10;
            // Page buttons fill the width left of the back button after a 38-pixel start and a
            // 10-pixel gap, plus one more when the full width is not a multiple of the step.
            // Example: width 480 and line height 20 give a 48-wide back button at x 432 and
            // 64-wide page buttons with a step of 66. That yields (432 - 48) / 66 = 5, and since
            // 480 % 66 = 18, the count becomes 6.
            ChatManager.pageCount = (this.backButton.left - 10 - ChatManager.chatLayout.left - 38) / (pageWidth + 2);
            if (ChatManager.chatLayout.width % (pageWidth + 2) != 0) {
                ++ChatManager.pageCount;
            }
            final int result = ChatManager.chatLayout.top + ChatManager.chatLayout.height - (ChatLayout.screenHeight - ChatLayout.lineHeight);
            // Same vertical placement as the back button: lineHeight + 5.
            final int shipperY = result + (ChatLayout.screenHeight - ChatLayout.lineHeight - linkHeight) / 2;
            this.pageButtons = new CellView[ChatManager.pageCount];
            // Buttons start at x 38 and advance by width plus 2. In the example above they sit at
            // 38, 104, 170, 236, 302 and 368, the last ending at 432, where the back button
            // begins.
            int nextPageX = 38;
            for (int i = 0; i < this.pageButtons.length; ++i) {
                this.pageButtons[i] = new CellView("", 0);
                this.pageButtons[i].paintSlot = pageColor;
                this.pageButtons[i].setBounds(nextPageX, shipperY, pageWidth, linkHeight);
                nextPageX += pageWidth + 2;
            }
        }
    }
}
