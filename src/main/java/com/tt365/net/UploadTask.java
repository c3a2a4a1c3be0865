/*
 * Runs one network operation against an upload server on its own thread: it connects to the first
 * reachable of two servers, sends an HTTP-style request line, logs in with a packed binary header,
 * then performs the single operation chosen by type and reacts to the server's answer. Callers
 * build it with the type, owner id and view, set the public fields that type reads, and call
 * start(). Requests are framed as a one-byte opcode plus a two- or four-byte length and a body,
 * and every answer is read as a two-byte length followed by that many bytes. Results flow back
 * through dialogs on the view, the progress listener, ChatManager notices, a PhotoSyncThread and
 * TT365 static state, which the code both reads and writes.
 */
package com.tt365.net;

import com.tt365.MySurfaceView;
import com.tt365.TT365;
import com.tt365.browser.HtmlEdit;
import com.tt365.browser.TTBrowser;
import com.tt365.chat.msg.ImageMessage;
import com.tt365.chat.msg.ImagePacket;
import com.tt365.chat.msg.MessageBlock;
import com.tt365.blacklist.data.MediaItem;
import com.tt365.blacklist.data.MediaList;
import com.tt365.blacklist.data.PictureStore;
import com.tt365.blacklist.data.PostComposer;
import com.tt365.blacklist.data.PostFooterBar;
import com.tt365.blacklist.data.ThumbnailPageView;
import com.tt365.blacklist.data.TreeNode;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.HexCodec;
import com.tt365.util.StreamUtils;
import com.tt365.util.TaskCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * A single-use worker: run() opens its own socket, does one exchange and closes everything at the
 * end, and a Thread cannot be started twice, so each operation needs a new instance.
 */
public final class UploadTask extends Thread {
    /**
     * Set to true just before the streams and socket are closed at the end of run(), so the close
     * sequence runs at most once per instance.
     */
    public boolean closed;
    /**
     * Opened in run() for the chosen server and nulled after closing; outputStream is the only
     * write path used by both writeBytes overloads.
     */
    public Socket socket;
    public OutputStream outputStream;
    public InputStream inputStream;
    /**
     * Receives tips, dialogs, isReady2() and resume() calls; the error path still calls it, inside
     * its own catch.
     */
    public MySurfaceView view;
    public String tag;
    /**
     * Selects the operation: 1, 2, 3 and 9 send a post with optional images (opcode 47), 4 sends a
     * delete (53), 5, 6 and 8 forward the prepared request packet, 7 sends read marks (49); any
     * other value logs in and then does nothing more.
     */
    public int type;
    /**
     * Sent as a two-byte unsigned field in the delete, post and notice bodies; -1 means unset, and
     * type 2 refuses to run while it is -1.
     */
    public int targetId;
    /**
     * For types 5, 6 and 8 its type byte becomes the opcode and its payload the body, whose length
     * must fit the two-byte length field; for type 6 the first payload byte is read as the action,
     * 1 meaning add.
     */
    public Packet request;
    /**
     * Page that a type 3 post reloads on success and that types 1 and 2 pass to the
     * PhotoSyncThread as its callback; when null, the local image copies, composer teardown and
     * type 1 notice are skipped.
     */
    public WeiboPage session;
    /**
     * Names the picture folder cleared by a delete, the top folder for local image copies, and the
     * album id recorded for a type 3 post.
     */
    public long ownerId;
    /**
     * MessageBlock list forming a post's content; only the last block is checked for an attached
     * image. Type 1 will not run without it.
     */
    public ArrayList entries;
    /**
     * ImagePacket list whose thumbnail info is packed into the body and whose thumb and source
     * files are streamed after it; null counts as no attachments.
     */
    public ArrayList attachments;
    /**
     * Gets onStart(bytes sent so far) during file streaming, counted per file, and onError("")
     * once at the end of every run that passes the entry check, success or failure.
     */
    public TaskCallback progressListener;
    /**
     * Footer whose like button and thumbnail list a type 6 answer updates; a null value only
     * causes those updates to be skipped through the swallowed exception.
     */
    public PostFooterBar controller;
    /**
     * Parallel arrays for type 7: names[n] is sent with indexes[n], and after success folderIds[n]
     * and indexes[n] locate the folder that gets a read marker; indexes and folderIds need at
     * least names.length entries.
     */
    public String[] names;
    public int[] indexes;
    public long[] folderIds;
    public PostComposer store;
    /**
     * Recipient name used by type 3 in place of the current user's name, both in the body and when
     * reloading the session.
     */
    public String targetName;

    /**
     * Resets every field to its default, then keeps only type, ownerId and view; every other input
     * must be set on the public fields before start().
     */
    public UploadTask(final int tp, final long ownerId, final MySurfaceView view) {
        this.socket = null;
        this.outputStream = null;
        this.inputStream = null;
        this.closed = false;
        this.view = null;
        this.tag = "TT365";
        this.targetName = null;
        this.entries = null;
        this.attachments = null;
        this.progressListener = null;
        this.type = 0;
        this.targetId = -1;
        this.request = null;
        this.controller = null;
        this.store = null;
        this.ownerId = 0L;
        this.names = null;
        this.indexes = null;
        this.folderIds = null;
        this.session = null;
        this.type = tp;
        this.ownerId = ownerId;
        this.view = view;
    }

    /**
     * Writes the whole array to the socket stream without flushing; the request code flushes after
     * each complete request.
     */
    private void writeBytes(final byte[] array) throws IOException {
        this.outputStream.write(array, 0, array.length);
    }

    // always writes from the start of the buffer
    private void writeBytes(final byte[] array, final int offset, final int length) throws IOException {
        // Both callers pass offset 0 with a buffer filled from its start, so the read count alone
        // selects the bytes to send.
        this.outputStream.write(array, 0, length);
    }

    /**
     * Does the whole exchange on this thread: entry check, network-state tips, connect, request
     * line, login header and reply check, then the type-specific request; any Throwable from these
     * steps lands in one catch that shows a failure tip and dialog, after which the connection is
     * closed and the listener called.
     */
    @Override
    public final void run() {
        // Entry check: type 1 needs entries, type 2 needs targetId set, and every other type runs;
        // when it fails, run() returns without connecting or calling the listener.
        if (this.type == 1 ? this.entries != null : this.type != 2 || this.targetId != -1) {
            System.out.println("====WBNewUpload is running! type=" + this.type);
            try {
                // Stays -1 until a connect succeeds, then holds the index of the server in use for
                // the path lookup below.
                int serverIndex = -1;
                final String[] hosts = new String[2];
                final int[] ports = new int[2];
                final String[] paths = new String[2];
                hosts[0] = "www.upload.example";
                // Integer.getInteger reads the tt365.port system property, falling back to 81;
                // both servers read the same property, so they always share a port.
                ports[0] = Integer.getInteger("tt365.port", 81);
                paths[0] = "/tt365/weibo";
                // The second host can be overridden through the tt365.server system property.
                hosts[1] = System.getProperty("tt365.server", "203.0.113.10");
                ports[1] = Integer.getInteger("tt365.port", 81);
                paths[1] = "/tt365/weibo";
                int failed = 0;
                boolean wifiConnected = false;
                // With the check enabled, the network state is tested, one reconnect is tried if
                // it is down, and the result is stored in TT365.wifiConnected for other code to
                // read.
                if (TT365.wifiCheckEnabled) {
                    wifiConnected = TT365.checkNetworkState();
                    TT365.wifiConnected = wifiConnected;
                    if (!wifiConnected) {
                        TT365.reconnectWifi(false);
                        wifiConnected = TT365.checkNetworkState();
                        TT365.wifiConnected = wifiConnected;
                        if (!wifiConnected) {
                            final long currentTimeMillis = System.currentTimeMillis();
                            // Throttles the mobile-data charge warning to at most one per 10
                            // seconds, using TT365.startTime as the shared time of the last tip.
                            if (currentTimeMillis - TT365.startTime > 10000L) {
                                TT365.startTime = currentTimeMillis;
                                this.view.showTip("当前为2G联网，可能产生流量费！");
                            }
                        }
                    }
                }
                // The Wi-Fi no-charge tip is shown once, then showWifiTip is cleared; resetting
                // startTime also holds off the next mobile-data warning for 10 seconds.
                if (wifiConnected && TT365.showWifiTip) {
                    TT365.startTime = System.currentTimeMillis();
                    TT365.showWifiTip = false;
                    this.view.showTip("当前为wifi联网，不产生流量费！");
                }
                // try each server until one accepts the connection
                int i = 0;
                while (i < hosts.length) {
                    int connected;
                    try {
                        this.socket = new Socket();
                        this.socket.setTcpNoDelay(true);
                        // 20 second connect timeout; the 60 second read timeout set next bounds
                        // each blocking read on this socket.
                        this.socket.connect(new InetSocketAddress(hosts[i], ports[i]), 20000);
                        this.socket.setSoTimeout(60000);
                        this.outputStream = this.socket.getOutputStream();
                        connected = i;
                        failed = 0;
                    }
                    catch (Throwable t) {
                        // A failed connect keeps the previous value, which is still -1 because the
                        // loop breaks on the first success.
                        connected = serverIndex;
                        failed = 1;
                    }
                    if (failed == 0) {
                        serverIndex = connected;
                        break;
                    }
                    serverIndex = connected;
                    ++i;
                }
                // Both connects failed; the exception goes to the outer catch, which shows the
                // failure dialog.
                if (serverIndex == -1) {
                    throw new Exception("no one server is OK!");
                }
                // A GET request line with an empty header block opens the exchange; after it the
                // connection carries the binary protocol below.
                this.writeBytes(("GET " + paths[serverIndex] + " HTTP/1.1\r\n\r\n").getBytes());
                this.outputStream.flush();
                this.inputStream = this.socket.getInputStream();
                // The server's first response line is passed to skipLine before the binary login
                // reply is read.
                StreamUtils.skipLine(this.inputStream);
                // login header
                final byte[] nameBytes = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentName)).getBytes();
                // Name and description are each encoded as length-prefixed UTF-8 and then through
                // HexCodec.encodeShuffled, and the header carries the bytes of the resulting
                // string; token, prefix, location, message and title go as plain getBytes().
                final byte[] descriptionBytes = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentDescription)).getBytes();
                final byte[] tokenBytes = TT365.myToken.getBytes();
                final byte[] prefixBytes = TT365.atPrefix.getBytes();
                // Missing coordinates default to "-1.0" and are written back to TT365, so later
                // requests send the same value.
                if (TT365.latString == null) {
                    TT365.latString = "-1.0";
                }
                if (TT365.lngText == null) {
                    TT365.lngText = "-1.0";
                }
                final byte[] latBytes = TT365.latString.getBytes();
                final byte[] lngBytes = TT365.lngText.getBytes();
                // The language name already carries its own length prefix from encodeUtf8Prefixed,
                // so no extra length byte is added for it below.
                final byte[] languageBytes = ByteCodec.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
                final byte[] messageBytes = TT365.pendingMessage.getBytes();
                final byte[] titleBytes = TT365.currentTitle.getBytes();
                // Size is the sum of every field plus its length bytes: two each for the name and
                // description lengths, one for each other length, one status byte, one flag byte,
                // eight id bytes and the two leading length bytes. Example: name 10, description
                // 6, token 8, prefix 0, lat and lng 4 each, language 5, message 0, title 3 gives
                // 12+8+9+1+1+5+5+5+1+1+4+8+2 = 62 bytes.
                final byte[] header = new byte[nameBytes.length + 2 + (descriptionBytes.length + 2) + (tokenBytes.length + 1) + 1 + (prefixBytes.length + 1) + (latBytes.length + 1) + (lngBytes.length + 1) + languageBytes.length + (messageBytes.length + 1) + 1 + (titleBytes.length + 1) + 8 + 2];
                // The leading length excludes its own two bytes, so the 62-byte example above
                // starts with 60.
                final byte[] headerLength = ByteCodec.encodeUnsignedShort(header.length - 2);
                System.arraycopy(headerLength, 0, header, 0, headerLength.length);
                int headerOffset = headerLength.length + 0;
                final byte[] nameLength = ByteCodec.encodeShort((short)nameBytes.length);
                System.arraycopy(nameLength, 0, header, headerOffset, nameLength.length);
                headerOffset += 2;
                System.arraycopy(nameBytes, 0, header, headerOffset, nameBytes.length);
                headerOffset += nameBytes.length;
                final byte[] descriptionLength = ByteCodec.encodeShort((short)descriptionBytes.length);
                System.arraycopy(descriptionLength, 0, header, headerOffset, descriptionLength.length);
                headerOffset += 2;
                System.arraycopy(descriptionBytes, 0, header, headerOffset, descriptionBytes.length);
                headerOffset += descriptionBytes.length;
                // One-byte length fields: the (byte) cast keeps only the low 8 bits, so token,
                // prefix, lat, lng, message and title must each stay under 256 bytes for the
                // stored lengths to match the bytes that follow.
                header[headerOffset] = (byte)tokenBytes.length;
                headerOffset += 1;
                System.arraycopy(tokenBytes, 0, header, headerOffset, tokenBytes.length);
                headerOffset += tokenBytes.length;
                // A single byte taken from ChatManager.defaultStatus, with no length prefix.
                header[headerOffset] = ChatManager.defaultStatus;
                headerOffset += 1;
                header[headerOffset] = (byte)prefixBytes.length;
                headerOffset += 1;
                System.arraycopy(prefixBytes, 0, header, headerOffset, prefixBytes.length);
                headerOffset += prefixBytes.length;
                header[headerOffset] = (byte)latBytes.length;
                headerOffset += 1;
                System.arraycopy(latBytes, 0, header, headerOffset, latBytes.length);
                headerOffset += latBytes.length;
                header[headerOffset] = (byte)lngBytes.length;
                headerOffset += 1;
                System.arraycopy(lngBytes, 0, header, headerOffset, lngBytes.length);
                headerOffset += lngBytes.length;
                // Copied as is because it is already length-prefixed.
                System.arraycopy(languageBytes, 0, header, headerOffset, languageBytes.length);
                headerOffset += languageBytes.length;
                header[headerOffset] = (byte)messageBytes.length;
                headerOffset += 1;
                System.arraycopy(messageBytes, 0, header, headerOffset, messageBytes.length);
                headerOffset += messageBytes.length;
                // A single flag byte from TT365.headerFlag sits between the message and the title.
                header[headerOffset] = TT365.headerFlag;
                headerOffset += 1;
                header[headerOffset] = (byte)titleBytes.length;
                headerOffset += 1;
                System.arraycopy(titleBytes, 0, header, headerOffset, titleBytes.length);
                headerOffset += titleBytes.length;
                // The last eight bytes carry the current item's id, filling the header exactly to
                // its computed size.
                final byte[] userIdBytes = ByteCodec.encodeLong(TT365.currentItem.id);
                System.arraycopy(userIdBytes, 0, header, headerOffset, userIdBytes.length);
                // One byte 2 precedes the header and is not counted in its length field.
                this.writeBytes(new byte[]{2});
                this.writeBytes(header);
                this.outputStream.flush();
                final byte[] replyLengthBytes = new byte[2];
                // The reply length is decoded as a signed short; values outside 3 to 1000,
                // negatives included, abort with an exception before any buffer is allocated.
                StreamUtils.readFully(this.inputStream, replyLengthBytes, 2);
                final short replyLength = ByteCodec.decodeShort(replyLengthBytes, 0);
                if (replyLength < 3 || replyLength > 1000) {
                    throw new Exception("rttL=" + replyLength);
                }
                final byte[] reply = new byte[replyLength];
                StreamUtils.readFully(this.inputStream, reply, replyLength);
                final int[] position = new int[1];
                // The second decode starts at 3 plus position[0], so position[0] is taken as the
                // bytes consumed by the first; the second string is discarded and the first is
                // only logged.
                final String replyMessage = ByteCodec.decodeUtf8Prefixed(reply, 3, position);
                ByteCodec.decodeUtf8Prefixed(reply, 3 + position[0], position);
                System.out.println("rtmsg=" + replyMessage);
                System.out.println("rbs1[0]=" + reply[0] + ", rbs1[1]=" + reply[1] + ", rbs1[2]=" + reply[2]);
                // Login succeeds only when the first three reply bytes are 125, 2 and 0; any other
                // reply skips all operation code and goes straight to closing and the listener
                // call, with no dialog.
                if (reply[0] == 125 && reply[1] == 2 && reply[2] == 0) {
                    System.out.println("here OK!");
                    // Types 1, 2, 3 and 9 take the post path in the else branch; the rest are
                    // dispatched here.
                    if (this.type != 1 && this.type != 2 && this.type != 3 && this.type != 9) {
                        if (this.type == 4) {
                            // Delete body: current name, two-byte target id, four-byte count of
                            // item names, then each name, length-prefixed.
                            final byte[] nameField = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
                            final byte[] idField = ByteCodec.encodeUnsignedShort(this.targetId);
                            final int fixedLength = nameField.length + idField.length;
                            final ArrayList itemNames = TT365.listItemNames();
                            final int itemCount = itemNames.size();
                            final byte[][] itemFields = new byte[itemCount][];
                            // The 4 counts the item-count int; fixedLength already covers name and
                            // id.
                            int bodyLength = fixedLength + 4;
                            for (int n = 0; n < itemCount; ++n) {
                                itemFields[n] = ByteCodec.encodeUtf8Prefixed((String) itemNames.get(n));
                                bodyLength += itemFields[n].length;
                            }
                            final byte[] command = new byte[3];
                            final byte[] lengthBytes = ByteCodec.encodeUnsignedShort(bodyLength);
                            // Opcode 53 followed by the body length as two bytes.
                            command[0] = 53;
                            command[1] = lengthBytes[0];
                            command[2] = lengthBytes[1];
                            this.writeBytes(command);
                            this.writeBytes(nameField);
                            this.writeBytes(idField);
                            this.writeBytes(ByteCodec.encodeInt(itemCount));
                            for (int n = 0; n < itemCount; ++n) {
                                this.writeBytes(itemFields[n]);
                            }
                            this.outputStream.flush();
                            final byte[] answerLengthBytes = new byte[2];
                            StreamUtils.readFully(this.inputStream, answerLengthBytes, 2);
                            final short answerLength = ByteCodec.decodeShort(answerLengthBytes, 0);
                            final byte[] answer = new byte[answerLength];
                            StreamUtils.readFully(this.inputStream, answer, answerLength);
                            // Status 1 carries the deleted name and a two-byte index; the page
                            // entry and the local picture folder for ownerId and that index are
                            // removed before the success dialog.
                            if (answer[0] == 1) {
                                final String deletedName = ByteCodec.decodeUtf8Prefixed(answer, 1, position);
                                // position was filled by the decode at offset 1, so the index
                                // follows at 1 plus the consumed length.
                                final short deletedIndex = ByteCodec.decodeShort(answer, position[0] + 1);
                                TT365.currentWeibo.page.remove(deletedName, deletedIndex);
                                PictureStore.deleteFolder(this.ownerId, deletedIndex);
                                this.view.isReady2();
                                this.view.showDialog("删除成功！", 0, null);
                            }
                            else {
                                final String reason = ByteCodec.decodeUtf8Prefixed(answer, 1, new int[1]);
                                this.view.showDialog("删除操作失败！原因：" + reason, 0, null);
                            }
                        }
                        else if (this.type == 5 || this.type == 6) {
                            // The prepared packet goes out unchanged behind a three-byte frame:
                            // its type as opcode and its payload length.
                            final byte[] command = new byte[3];
                            final byte[] lengthBytes = ByteCodec.encodeUnsignedShort(this.request.payload.length);
                            command[0] = this.request.type;
                            command[1] = lengthBytes[0];
                            command[2] = lengthBytes[1];
                            this.writeBytes(command);
                            this.writeBytes(this.request.payload);
                            this.outputStream.flush();
                            final byte[] answerLengthBytes = new byte[2];
                            StreamUtils.readFully(this.inputStream, answerLengthBytes, 2);
                            final short answerLength = ByteCodec.decodeShort(answerLengthBytes, 0);
                            final byte[] answer = new byte[answerLength];
                            StreamUtils.readFully(this.inputStream, answer, answerLength);
                            // The first payload byte picks the like action: 1 adds the current
                            // user to the list, any other value removes them.
                            final byte action = this.request.payload[0];
                            if (this.type == 6) {
                                System.out.println("===tbs[0]=" + answer[0]);
                                // Zero or negative status is a failure; the like button is
                                // re-enabled and the reason text after the status byte is shown.
                                if (answer[0] <= 0) {
                                    final String reason = ByteCodec.decodeUtf8Prefixed(answer, 1, new int[1]);
                                    // A null controller throws inside the try and is swallowed, so
                                    // the dialog still shows.
                                    PostFooterBar footer = this.controller;
                                    try {
                                        footer.likeButton.enabled = true;
                                    }
                                    catch (Throwable ignored) { }
                                    this.view.showDialog("赞失败！原因：" + reason, 0, null);
                                }
                                else {
                                    // Add: a MediaItem with the current name and item id joins the
                                    // dropdown list, creating the dropdown and requesting a redraw
                                    // if there was none.
                                    if (action == 1) {
                                        PostFooterBar footer = this.controller;
                                        try {
                                            footer.updateLikeLabel();
                                            footer.likeButton.enabled = true;
                                            final MediaItem mediaItem = new MediaItem();
                                            mediaItem.path = TT365.currentName;
                                            mediaItem.timestamp = TT365.currentItem.id;
                                            if (footer.owner.dropdown == null) {
                                                footer.owner.dropdown = new ThumbnailPageView(footer.owner, footer.style);
                                                MediaList.add(footer.owner.dropdown.items, mediaItem);
                                                footer.owner.page.needsRedraw = true;
                                            }
                                            else {
                                                MediaList.addFirst(footer.owner.dropdown.items, mediaItem);
                                            }
                                            // Both totals are incremented, then raised to at least
                                            // items.size so they never report fewer than the
                                            // entries held. Example: totalCount 0 with 3 items
                                            // becomes 1, then 3.
                                            ++footer.owner.dropdown.totalCount;
                                            ++footer.owner.message.x;
                                            if (footer.owner.dropdown.totalCount < footer.owner.dropdown.items.size) {
                                                footer.owner.dropdown.totalCount = footer.owner.dropdown.items.size;
                                            }
                                            if (footer.owner.message.x < footer.owner.dropdown.items.size) {
                                                footer.owner.message.x = footer.owner.dropdown.items.size;
                                            }
                                            // shownCount goes up by one but is capped at
                                            // items.size.
                                            ++footer.owner.dropdown.shownCount;
                                            if (footer.owner.dropdown.shownCount > footer.owner.dropdown.items.size) {
                                                footer.owner.dropdown.shownCount = footer.owner.dropdown.items.size;
                                            }
                                        }
                                        catch (Throwable ignored) { }
                                    }
                                    else {
                                        // Remove: the current name is taken out of the dropdown
                                        // list and both totals drop by one, never below zero.
                                        PostFooterBar footer = this.controller;
                                        try {
                                            footer.updateLikeLabel();
                                            footer.likeButton.enabled = true;
                                            if (footer.owner.dropdown != null) {
                                                MediaList.removeByName(footer.owner.dropdown.items, TT365.currentName);
                                                if (footer.owner.dropdown.totalCount > 0) {
                                                    --footer.owner.dropdown.totalCount;
                                                }
                                                if (footer.owner.message.x > 0) {
                                                    --footer.owner.message.x;
                                                }
                                                if (footer.owner.dropdown.shownCount > footer.owner.dropdown.items.size) {
                                                    footer.owner.dropdown.shownCount = footer.owner.dropdown.items.size;
                                                }
                                                // When the last entry is removed, the dropdown is
                                                // cancelled and detached and the page is redrawn
                                                // without it.
                                                if (footer.owner.dropdown.items.size <= 0) {
                                                    footer.owner.dropdown.isCanceled = true;
                                                    footer.owner.dropdown = null;
                                                    footer.owner.page.needsRedraw = true;
                                                }
                                            }
                                        }
                                        catch (Throwable ignored) { }
                                    }
                                    // Reached after either branch, even when a UI update above
                                    // failed.
                                    this.view.isReady2();
                                }
                            }
                            else if (answer[0] == 1) {
                                // Type 5 only checks for status 1; any other status shows the
                                // failure dialog with the reason text after the status byte.
                                this.view.isReady2();
                            }
                            else {
                                final String reason = ByteCodec.decodeUtf8Prefixed(answer, 1, new int[1]);
                                this.view.showDialog("顶失败！原因：" + reason, 0, null);
                            }
                        }
                        else if (this.type == 7) {
                            // With no names nothing is sent and the connection closes right after
                            // login.
                            if (this.names != null && this.names.length > 0) {
                                final byte[] tokenField = ByteCodec.encodeUtf8Prefixed(TT365.myToken);
                                final int count = this.names.length;
                                // Body: length-prefixed token, two-byte count, then each name
                                // followed by a four-byte index; hence 2 once and 4 per name on
                                // top of the encoded lengths.
                                int bodyLength = tokenField.length + 2;
                                final byte[][] nameFields = new byte[count][];
                                for (int n = 0; n < count; ++n) {
                                    nameFields[n] = ByteCodec.encodeUtf8Prefixed(this.names[n]);
                                    bodyLength = bodyLength + nameFields[n].length + 4;
                                }
                                final byte[] command = new byte[3];
                                final byte[] lengthBytes = ByteCodec.encodeUnsignedShort(bodyLength);
                                command[0] = 49;
                                command[1] = lengthBytes[0];
                                command[2] = lengthBytes[1];
                                this.writeBytes(command);
                                final byte[] countBytes = ByteCodec.encodeUnsignedShort(count);
                                this.writeBytes(tokenField);
                                this.writeBytes(countBytes);
                                for (int n = 0; n < count; ++n) {
                                    this.writeBytes(nameFields[n]);
                                    // indexes[n] travels with names[n], so indexes must be at
                                    // least as long as names.
                                    this.writeBytes(ByteCodec.encodeInt(this.indexes[n]));
                                }
                                this.outputStream.flush();
                                final byte[] answerLengthBytes = new byte[2];
                                StreamUtils.readFully(this.inputStream, answerLengthBytes, 2);
                                final short answerLength = ByteCodec.decodeShort(answerLengthBytes, 0);
                                System.out.println("tL=" + answerLength);
                                final byte[] answer = new byte[answerLength];
                                StreamUtils.readFully(this.inputStream, answer, answerLength);
                                System.out.println("tbs[0]=" + answer[0]);
                                // On status 1 an empty read.me file is created in
                                // dirExtra/folderIds[n]/indexes[n] for each name; other statuses
                                // leave local files untouched.
                                if (answer[0] == 1) {
                                    for (int n = 0; n < this.names.length; ++n) {
                                        // Each marker has its own catch, so a missing folder,
                                        // where createNewFile throws, skips only that entry.
                                        try {
                                            File folder = new File(TT365.dirExtra, new StringBuilder(String.valueOf(this.folderIds[n])).toString());
                                            folder = new File(folder, "" + this.indexes[n]);
                                            final File marker = new File(folder, "read.me");
                                            if (!marker.exists()) {
                                                marker.createNewFile();
                                            }
                                        }
                                        catch (Throwable ignored) { }
                                    }
                                }
                            }
                        }
                        else if (this.type == 8) {
                            // Same framing as types 5 and 6; the answer is read and logged but
                            // never shown.
                            final byte[] command = new byte[3];
                            final byte[] lengthBytes = ByteCodec.encodeUnsignedShort(this.request.payload.length);
                            command[0] = this.request.type;
                            command[1] = lengthBytes[0];
                            command[2] = lengthBytes[1];
                            this.writeBytes(command);
                            this.writeBytes(this.request.payload);
                            this.outputStream.flush();
                            final byte[] answerLengthBytes = new byte[2];
                            StreamUtils.readFully(this.inputStream, answerLengthBytes, 2);
                            final short answerLength = ByteCodec.decodeShort(answerLengthBytes, 0);
                            final byte[] answer = new byte[answerLength];
                            StreamUtils.readFully(this.inputStream, answer, answerLength);
                            System.out.println("tbs[0]=" + answer[0]);
                            // The failure reason is decoded and discarded, so type 8 gives no
                            // feedback in either case.
                            if (answer[0] <= 0) {
                                ByteCodec.decodeUtf8Prefixed(answer, 1, new int[1]);
                            }
                        }
                    }
                    else {
                        // Post upload for types 1, 2, 3 and 9.
                        final TaskCallback progressListener = this.progressListener;
                        byte[] targetField = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
                        // Type 3 addresses the post to targetName; the others use the current
                        // user's name.
                        if (this.type == 3) {
                            targetField = ByteCodec.encodeUtf8Prefixed(this.targetName);
                        }
                        // The 4 covers the type byte, the flag byte and the two-byte target id;
                        // the 8 covers the four two-byte fields blocks length, block count,
                        // attachment count and image flag.
                        int bodyLength = targetField.length + 4 + 8;
                        int attachmentCount;
                        if (this.attachments != null) {
                            attachmentCount = this.attachments.size();
                        }
                        else {
                            attachmentCount = 0;
                        }
                        final int blockCount = this.entries.size();
                        // Only the last entry is inspected; a trailing image block with a non-null
                        // image makes this 1, which adds its image info to the body and its file
                        // to the stream.
                        int hasImage = 0;
                        ImageMessage imageMessage = null;
                        if (blockCount > 0) {
                            final MessageBlock lastBlock = (MessageBlock) this.entries.get(blockCount - 1);
                            if (lastBlock.kind == MessageBlock.TYPE_IMAGE) {
                                imageMessage = (ImageMessage) lastBlock;
                                if (imageMessage.image != null) {
                                    hasImage = 1;
                                }
                            }
                        }
                        // Starts at 2 for the block-count field, then adds each block's two-byte
                        // length plus its bytes, so it spans everything after itself up to the
                        // attachment count. Example: blocks of 3+10 and 3+5 bytes give 2 + 15 + 10
                        // = 27.
                        int blocksLength = 2;
                        for (int n = 0; n < blockCount; ++n) {
                            final MessageBlock block = (MessageBlock) this.entries.get(n);
                            final byte[] rawBytes = block.getRaw();
                            final byte[] encodedBytes = block.getEncoded();
                            final int blockLength = rawBytes.length + 2 + encodedBytes.length;
                            bodyLength += blockLength;
                            blocksLength += blockLength;
                        }
                        // Each attachment adds its thumbnail info plus a four-byte length;
                        // encodeThumbnail is called again when filling, so both calls must yield
                        // the same length for the buffer to fit exactly.
                        if (attachmentCount > 0) {
                            for (int n = 0; n < attachmentCount; ++n) {
                                bodyLength = ((ImagePacket) this.attachments.get(n)).encodeThumbnail().length + bodyLength + 4;
                            }
                        }
                        if (hasImage > 0) {
                            bodyLength = bodyLength + imageMessage.encodeImageInfo().length + 4;
                        }
                        // The same item-name list is reused for the notices after a successful
                        // post.
                        final ArrayList itemNames = TT365.listItemNames();
                        final int itemCount = itemNames.size();
                        final byte[][] itemFields = new byte[itemCount][];
                        // Plus four for the item-count int and each encoded name.
                        int totalLength = bodyLength + 4;
                        for (int n = 0; n < itemCount; ++n) {
                            itemFields[n] = ByteCodec.encodeUtf8Prefixed((String) itemNames.get(n));
                            totalLength += itemFields[n].length;
                        }
                        final byte[] body = new byte[totalLength];
                        // The body starts with the type, a constant 1 and the two-byte target id;
                        // the post's stored data later skips these four bytes and the target name.
                        body[0] = (byte)this.type;
                        body[1] = 1;
                        final byte[] idField = ByteCodec.encodeUnsignedShort(this.targetId);
                        System.arraycopy(idField, 0, body, 2, idField.length);
                        int bodyOffset = 2 + idField.length;
                        System.arraycopy(targetField, 0, body, bodyOffset, targetField.length);
                        bodyOffset += targetField.length;
                        // Order after the target name: blocks length, block count, then each
                        // block.
                        final byte[] blocksLengthBytes = ByteCodec.encodeUnsignedShort(blocksLength);
                        final byte[] blockCountBytes = ByteCodec.encodeUnsignedShort(blockCount);
                        System.arraycopy(blocksLengthBytes, 0, body, bodyOffset, blocksLengthBytes.length);
                        bodyOffset += blocksLengthBytes.length;
                        System.arraycopy(blockCountBytes, 0, body, bodyOffset, blockCountBytes.length);
                        bodyOffset += blockCountBytes.length;
                        for (int n = 0; n < blockCount; ++n) {
                            final MessageBlock block = (MessageBlock) this.entries.get(n);
                            final byte[] rawBytes = block.getRaw();
                            final byte[] encodedBytes = block.getEncoded();
                            // Each block's length field counts raw plus encoded bytes but not
                            // itself.
                            final byte[] blockLengthBytes = ByteCodec.encodeUnsignedShort(rawBytes.length + encodedBytes.length);
                            System.arraycopy(blockLengthBytes, 0, body, bodyOffset, blockLengthBytes.length);
                            bodyOffset += blockLengthBytes.length;
                            System.arraycopy(rawBytes, 0, body, bodyOffset, rawBytes.length);
                            bodyOffset += rawBytes.length;
                            System.arraycopy(encodedBytes, 0, body, bodyOffset, encodedBytes.length);
                            bodyOffset += encodedBytes.length;
                        }
                        // Attachment count and image flag both go as two-byte values, the flag
                        // being only 0 or 1.
                        final byte[] attachmentCountBytes = ByteCodec.encodeUnsignedShort(attachmentCount);
                        System.arraycopy(attachmentCountBytes, 0, body, bodyOffset, attachmentCountBytes.length);
                        bodyOffset += attachmentCountBytes.length;
                        final byte[] imageFlagBytes = ByteCodec.encodeUnsignedShort(hasImage);
                        System.arraycopy(imageFlagBytes, 0, body, bodyOffset, imageFlagBytes.length);
                        bodyOffset += imageFlagBytes.length;
                        if (attachmentCount > 0) {
                            for (int n = 0; n < attachmentCount; ++n) {
                                final byte[] thumbnail = ((ImagePacket) this.attachments.get(n)).encodeThumbnail();
                                final byte[] thumbnailLength = ByteCodec.encodeInt(thumbnail.length);
                                System.arraycopy(thumbnailLength, 0, body, bodyOffset, thumbnailLength.length);
                                bodyOffset += thumbnailLength.length;
                                System.arraycopy(thumbnail, 0, body, bodyOffset, thumbnail.length);
                                bodyOffset += thumbnail.length;
                            }
                        }
                        if (hasImage > 0) {
                            final byte[] imageInfo = imageMessage.encodeImageInfo();
                            final byte[] imageInfoLength = ByteCodec.encodeInt(imageInfo.length);
                            System.arraycopy(imageInfoLength, 0, body, bodyOffset, imageInfoLength.length);
                            bodyOffset += imageInfoLength.length;
                            System.arraycopy(imageInfo, 0, body, bodyOffset, imageInfo.length);
                            bodyOffset += imageInfo.length;
                        }
                        // Kept in a variable because the notices after success reuse these same
                        // four bytes.
                        final byte[] itemCountBytes = ByteCodec.encodeInt(itemCount);
                        System.arraycopy(itemCountBytes, 0, body, bodyOffset, 4);
                        bodyOffset += 4;
                        for (int n = 0; n < itemCount; ++n) {
                            System.arraycopy(itemFields[n], 0, body, bodyOffset, itemFields[n].length);
                            bodyOffset += itemFields[n].length;
                        }
                        // Posts use a five-byte frame, opcode 47 plus totalLength as a four-byte
                        // int, unlike the two-byte lengths of the other requests.
                        final byte[] command = new byte[5];
                        final byte[] totalLengthBytes = ByteCodec.encodeInt(totalLength);
                        command[0] = 47;
                        System.arraycopy(totalLengthBytes, 0, command, 1, 4);
                        this.writeBytes(command);
                        this.writeBytes(body);
                        this.outputStream.flush();
                        // One local name per attachment, added in attachment order, so index n
                        // later matches attachments.get(n) when copying files.
                        final ArrayList<String> fileNames = new ArrayList<String>();
                        if (attachmentCount > 0 || hasImage > 0) {
                            final byte[] buffer = new byte[24576];
                            if (attachmentCount > 0) {
                                for (int n = 0; n < attachmentCount; ++n) {
                                    final ImagePacket imagePacket = (ImagePacket) this.attachments.get(n);
                                    String fileName = imagePacket.sourceFile.getName();
                                    // The name is cut at its first dot and given the .ttjpg
                                    // extension: "IMG_1.jpg" becomes "IMG_1.ttjpg" and "a.b.jpg"
                                    // becomes "a.ttjpg"; a name without a dot is kept as is.
                                    final int dot = fileName.indexOf(".");
                                    if (dot != -1) {
                                        fileName = String.valueOf(fileName.substring(0, dot)) + ".ttjpg";
                                    }
                                    fileNames.add(fileName);
                                    // For each attachment the thumbnail file is streamed first,
                                    // then the source file, back to back with nothing between
                                    // them.
                                    final File[] files = { imagePacket.thumbFile, imagePacket.sourceFile };
                                    for (int fileIndex = 0; fileIndex < files.length; ++fileIndex) {
                                        final int fileLength = (int)files[fileIndex].length();
                                        int sent = 0;
                                        long lastReportTime = 0L;
                                        // One percent of the file size; for files under 100 bytes
                                        // this is 0 and only the 500 ms gate limits reports.
                                        final int reportStep = fileLength / 100;
                                        FileInputStream fileInputStream = null;
                                        try {
                                            fileInputStream = new FileInputStream(files[fileIndex]);
                                            int chunk = buffer.length;
                                            int readTotal = 0;
                                            int lastReported = 0;
                                            // The first read asks for at most the file length,
                                            // taken as an int, and the loop ends when readTotal
                                            // reaches it or the stream ends early; a zero-length
                                            // file sends nothing.
                                            if (chunk > fileLength + 0) {
                                                chunk = fileLength + 0;
                                            }
                                            while (chunk > 0) {
                                                final int read = fileInputStream.read(buffer, 0, chunk);
                                                if (read == -1) {
                                                    break;
                                                }
                                                this.writeBytes(buffer, 0, read);
                                                sent += read;
                                                long now;
                                                // report progress at most every 1% and 500 ms
                                                if (sent - lastReported >= reportStep
                                                        && (now = System.currentTimeMillis()) - lastReportTime > 500L) {
                                                    // Progress goes through onStart with the running
                                                    // byte count for the current file; sent restarts at
                                                    // 0 for each file.
                                                    if (this.progressListener != null) {
                                                        final TaskCallback listener = this.progressListener;
                                                        final String imageId = imagePacket.imageId;
                                                        listener.onStart(sent);
                                                    }
                                                    lastReported = sent;
                                                }
                                                else {
                                                    // Without a report the last report time is kept, so
                                                    // the 500 ms gap is measured from the last actual
                                                    // report. Example: a 100000-byte file reports at
                                                    // 24576 bytes, a chunk 40 ms later is skipped, and
                                                    // the next report waits until 500 ms have passed
                                                    // since the first.
                                                    now = lastReportTime;
                                                }
                                                readTotal += read;
                                                chunk = buffer.length;
                                                // The next read is capped at the bytes still due:
                                                // with 24576-byte chunks a 100000-byte file goes as
                                                // four full chunks and a final 1696.
                                                if (chunk > fileLength - readTotal) {
                                                    chunk = fileLength - readTotal;
                                                }
                                                lastReportTime = now;
                                            }
                                            // A final report after the loop gives the total sent
                                            // for this file, whatever the throttle skipped.
                                            if (this.progressListener != null) {
                                                final TaskCallback listener = this.progressListener;
                                                final String imageId = imagePacket.imageId;
                                                listener.onStart(sent);
                                            }
                                        }
                                        catch (Throwable t) {
                                            // Any read or write failure closes the file and
                                            // rethrows as an Exception prefixed ex3=, which ends
                                            // the whole task through the outer catch.
                                            t.printStackTrace();
                                            FileUtil.syncAndClose(fileInputStream);
                                            throw new Exception("ex3=" + t.toString());
                                        }
                                        FileUtil.syncAndClose(fileInputStream);
                                    }
                                }
                            }
                            // The message's own image file is streamed after all attachments, with
                            // the same chunking and progress throttle.
                            if (hasImage > 0) {
                                final int fileLength = (int)imageMessage.file.length();
                                int lastReported = 0;
                                final int reportStep = fileLength / 100;
                                FileInputStream fileInputStream = null;
                                try {
                                    fileInputStream = new FileInputStream(imageMessage.file);
                                    int chunk = buffer.length;
                                    int readTotal = 0;
                                    long lastReportTime = 0L;
                                    int sent = 0;
                                    if (chunk > fileLength + 0) {
                                        chunk = fileLength + 0;
                                    }
                                    while (chunk > 0) {
                                        final int read = fileInputStream.read(buffer, 0, chunk);
                                        if (read == -1) {
                                            break;
                                        }
                                        this.writeBytes(buffer, 0, read);
                                        sent += read;
                                        long now;
                                        if (sent - lastReported >= reportStep
                                                && (now = System.currentTimeMillis()) - lastReportTime > 500L) {
                                            if (this.progressListener != null) {
                                                this.progressListener.onStart(sent);
                                            }
                                            lastReported = sent;
                                        }
                                        else {
                                            now = lastReportTime;
                                        }
                                        readTotal += read;
                                        chunk = buffer.length;
                                        if (chunk > fileLength - readTotal) {
                                            chunk = fileLength - readTotal;
                                        }
                                        lastReportTime = now;
                                    }
                                    if (this.progressListener != null) {
                                        this.progressListener.onStart(sent);
                                    }
                                }
                                catch (Throwable t) {
                                    t.printStackTrace();
                                    FileUtil.syncAndClose(fileInputStream);
                                    throw new Exception("ex3=" + t.toString());
                                }
                                FileUtil.syncAndClose(fileInputStream);
                            }
                        }
                        this.outputStream.flush();
                        final byte[] resultLengthBytes = new byte[2];
                        StreamUtils.readFully(this.inputStream, resultLengthBytes, 2);
                        final short resultLength = ByteCodec.decodeShort(resultLengthBytes, 0);
                        final byte[] result = new byte[resultLength];
                        StreamUtils.readFully(this.inputStream, result, resultLength);
                        // Status 1 is success; any other value carries a length-prefixed reason at
                        // offset 1.
                        final byte status = result[0];
                        System.out.println("===========ret=" + status + ", type=" + this.type);
                        if (status == 1) {
                            // Success fields: the post index int at offset 1, the time long at 5
                            // and, for type 3 only, a reply index int at 13; other types keep -1.
                            final int postIndex = ByteCodec.decodeInt(result, 1);
                            final long postTime = ByteCodec.decodeLong(result, 5);
                            int replyIndex = -1;
                            if (this.type == 3) {
                                replyIndex = ByteCodec.decodeInt(result, 13);
                            }
                            // Type 9 closes the HTML editor, reports success to the browser's
                            // button view and sends a chat notice; it builds no local post record.
                            if (this.type == 9) {
                                System.out.println("?, how to do?");
                                HtmlEdit.closeEditor();
                                TTBrowser.instance.buttonView.sendResult("发送成功！", 0);
                                // Notice layout: one byte 1, the two-byte target id, the four-byte
                                // item count, then the names, so the fixed part is 7 bytes; the
                                // names are encoded again with the same values as in the body.
                                int noticeLength = 7;
                                for (int n = 0; n < itemCount; ++n) {
                                    itemFields[n] = ByteCodec.encodeUtf8Prefixed((String) itemNames.get(n));
                                    noticeLength += itemFields[n].length;
                                }
                                final byte[] notice = new byte[noticeLength];
                                notice[0] = 1;
                                final byte[] noticeId = ByteCodec.encodeUnsignedShort(this.targetId);
                                System.arraycopy(noticeId, 0, notice, 1, noticeId.length);
                                int noticeOffset = 1 + noticeId.length;
                                System.arraycopy(itemCountBytes, 0, notice, noticeOffset, 4);
                                noticeOffset += 4;
                                for (int n = 0; n < itemCount; ++n) {
                                    System.arraycopy(itemFields[n], 0, notice, noticeOffset, itemFields[n].length);
                                    noticeOffset += itemFields[n].length;
                                }
                                // Sent through ChatManager as a DataBlock of type 47, the same
                                // value as the post opcode.
                                final DataBlock dataBlock = new DataBlock();
                                dataBlock.type = 47;
                                dataBlock.data = notice;
                                ChatManager.sendMessage(dataBlock);
                            }
                            else {
                                // Local record of the new post: the author defaults to the current
                                // user and item id, but for type 3 it is targetName with ownerId.
                                final PictureStore syncInfo = new PictureStore();
                                syncInfo.caption = TT365.currentName;
                                syncInfo.timestamp = TT365.currentItem.id;
                                if (this.type == 3) {
                                    syncInfo.caption = this.targetName;
                                    syncInfo.timestamp = this.ownerId;
                                }
                                syncInfo.index = postIndex;
                                // size and crc both take the server's time value; width, height
                                // and rotation are zero, and flags keeps the reply index.
                                syncInfo.size = postTime;
                                syncInfo.crc = postTime;
                                syncInfo.tagCount = (short)attachmentCount;
                                syncInfo.width = 0;
                                syncInfo.rotation = 0;
                                syncInfo.height = 0;
                                syncInfo.flags = replyIndex;
                                // Stored data skips the type, flag, two-byte id and the target
                                // name, so it begins at the blocks-length field and runs to the
                                // end of the item names. Example: a 9-byte target field gives
                                // dataStart 13.
                                final int dataStart = targetField.length + 4;
                                final byte[] data = new byte[body.length - dataStart];
                                System.arraycopy(body, dataStart, data, 0, data.length);
                                syncInfo.data = data;
                                if (this.session != null) {
                                    // Each attachment's source is copied into
                                    // dirExtra/ownerId/postIndex/imgs under its .ttjpg name.
                                    if (this.type == 1 || this.type == 2) {
                                        for (int n = 0; n < attachmentCount; ++n) {
                                            final ImagePacket imagePacket = (ImagePacket) this.attachments.get(n);
                                            File folder = new File(TT365.dirExtra, new StringBuilder(String.valueOf(this.ownerId)).toString());
                                            // mkdir creates one level only, so the owner, post and
                                            // imgs folders are made in this order.
                                            if (!folder.exists()) {
                                                folder.mkdir();
                                            }
                                            folder = new File(folder, "" + postIndex);
                                            if (!folder.exists()) {
                                                folder.mkdir();
                                            }
                                            folder = new File(folder, "imgs");
                                            if (!folder.exists()) {
                                                folder.mkdir();
                                            }
                                            final File target = new File(folder, fileNames.get(n));
                                            // An earlier file of that name is deleted and
                                            // recreated empty before copyWithHeader fills it.
                                            if (target.exists()) {
                                                target.delete();
                                            }
                                            if (!target.exists()) {
                                                target.createNewFile();
                                            }
                                            FileUtil.copyWithHeader(imagePacket.sourceFile, target);
                                            // From here on the packet refers to the local copy
                                            // instead of the picked file.
                                            imagePacket.sourceFile = target;
                                        }
                                    }
                                    final int type = this.type;
                                    // Any open composer is marked closed, destroyed and cleared
                                    // from the static field.
                                    if (WeiboPage.composer != null) {
                                        if (!WeiboPage.composer.closed) {
                                            WeiboPage.composer.closed = true;
                                        }
                                        WeiboPage.composer.destroy();
                                        WeiboPage.composer = null;
                                    }
                                    // Type 1 sends the same notice as type 9 after a successful
                                    // post.
                                    if (this.type == 1) {
                                        int noticeLength = 7;
                                        for (int n = 0; n < itemCount; ++n) {
                                            itemFields[n] = ByteCodec.encodeUtf8Prefixed((String) itemNames.get(n));
                                            noticeLength += itemFields[n].length;
                                        }
                                        final byte[] notice = new byte[noticeLength];
                                        notice[0] = 1;
                                        final byte[] noticeId = ByteCodec.encodeUnsignedShort(this.targetId);
                                        System.arraycopy(noticeId, 0, notice, 1, noticeId.length);
                                        int noticeOffset = 1 + noticeId.length;
                                        System.arraycopy(itemCountBytes, 0, notice, noticeOffset, 4);
                                        noticeOffset += 4;
                                        for (int n = 0; n < itemCount; ++n) {
                                            System.arraycopy(itemFields[n], 0, notice, noticeOffset, itemFields[n].length);
                                            noticeOffset += itemFields[n].length;
                                        }
                                        final DataBlock dataBlock = new DataBlock();
                                        dataBlock.type = 47;
                                        dataBlock.data = notice;
                                        ChatManager.sendMessage(dataBlock);
                                    }
                                }
                                // Type 3 resumes the view and reloads the session page for
                                // targetName and targetId.
                                if (this.type != 1 && this.type != 2) {
                                    this.view.resume();
                                    this.session.reload(this.targetName, this.targetId);
                                }
                                else {
                                    // Types 1 and 2 hand the new post to a PhotoSyncThread: one
                                    // album id, caption and item index, and a one-child group
                                    // whose entry carries the post time.
                                    final long[] albumIds = { syncInfo.timestamp };
                                    final String[] captions = { syncInfo.caption };
                                    final int[] itemIds = { syncInfo.index };
                                    final TreeNode targetGroup = new TreeNode();
                                    targetGroup.children = new PictureStore[1];
                                    targetGroup.children[0] = new PictureStore();
                                    targetGroup.children[0].lastModified = postTime; // the post's date as the page shows it (the fetch fills size and crc only)
                                    // The sync type is this.type + 7: 8 for type 1 and 9 for type
                                    // 2.
                                    final PhotoSyncThread photoSyncThread = new PhotoSyncThread(this.type + 8 - 1, albumIds);
                                    photoSyncThread.paths = captions;
                                    photoSyncThread.albumIds = albumIds;
                                    photoSyncThread.group = targetGroup;
                                    photoSyncThread.itemIds = itemIds;
                                    photoSyncThread.callback = this.session;
                                    // view.resume() is called before start(), so it happens before
                                    // any sync work begins.
                                    this.view.resume();
                                    photoSyncThread.start();
                                }
                            }
                        }
                        else {
                            // The reason string follows the status byte; type 9 shows a
                            // send-failed dialog, the others a submit-failed dialog.
                            final String reason = ByteCodec.decodeUtf8Prefixed(result, 1, new int[1]);
                            if (this.type == 9) {
                                System.out.println("???");
                                this.view.showDialog("发送失败。原因：" + reason, 0, null);
                            }
                            else {
                                this.view.showDialog("提交失败！原因：" + reason, 0, null);
                            }
                        }
                    }
                }
            }
            catch (Throwable t) {
                // Any Throwable from connecting through the final answer ends here: the main view
                // shows the localized Connect.fail tip, then this view is resumed and shown the
                // exception text.
                TT365.mainView.showTip(TT365.strings.lookup("Connect.fail"));
                t.printStackTrace();
                // Its own catch keeps a failing or null view from escaping before the cleanup
                // below runs.
                try {
                    this.view.resume();
                    this.view.showDialog("操作失败！ex=" + t.toString(), 0, null);
                }
                catch (Throwable ignored) { }
            }
            // Runs after success and failure alike; closed is set first, so the sequence runs
            // once.
            if (!this.closed) {
                this.closed = true;
                // Each close has its own try, so a failure closing one stream still lets the other
                // and the socket close.
                try {
                    if (this.outputStream != null) {
                        this.outputStream.close();
                    }
                }
                catch (Throwable ignored) { }
                this.outputStream = null;
                try {
                    if (this.inputStream != null) {
                        this.inputStream.close();
                    }
                }
                catch (Throwable ignored) { }
                this.inputStream = null;
                try {
                    if (this.socket != null) {
                        this.socket.close();
                    }
                }
                catch (Throwable ignored) { }
                this.socket = null;
            }
            // Called on every run that passed the entry check, success or failure, with an empty
            // string.
            if (this.progressListener != null) {
                this.progressListener.onError("");
            }
        }
    }
}
