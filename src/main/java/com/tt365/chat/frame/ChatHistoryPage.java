/*
 * Shows a stored chat history one page at a time. loadPage reads a page's bytes through
 * ChatHistory and splits them into records. Each record goes to appendMessage or appendMyMessage,
 * which decode its payload and add a header, the content and a separator to a fresh
 * ChatInputEditor. layoutControls sizes a one-row or two-row footer from ChatLayout.lineHeight,
 * and draw paints the list above it and the paging, delete and close controls inside it. onTouch
 * and onItemClick react to releases and page choices, reload through loadPage and repaint through
 * drawOnSurface, sharing currentPage, pageCount, bounds and footerHeight.
 */
package com.tt365.chat.frame;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.Log;

import com.tt365.ArrowButton;
import com.tt365.ChatHistory;
import com.tt365.ChatLayout;
import com.tt365.DialogType;
import com.tt365.LayoutPanel;
import com.tt365.Marker;
import com.tt365.SortedEntryList;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.CellView;
import com.tt365.net.ChatManager;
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
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.FontTable;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Frame;
import com.tt365.util.TextStyle;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Acts as the listener of its own page selector, so a row picked in that popup comes back through
 * onItemClick with the selector as the source object.
 */
public final class ChatHistoryPage implements ItemClickListener {
    /**
     * Passed to every widget this page builds. The constructor sets it to 0 and nothing here
     * changes it, whatever type the chat window has.
     */
    public int chatType = 0;
    /**
     * Chat window whose session supplies the id used to load pages, the name and group id used in
     * headers and the title, and the id used as a fallback sender. release clears its historyPage
     * link.
     */
    public ChatFrame contact = null;
    /**
     * Store handed unchanged to ChatHistory.loadPageBytes and ChatHistory.loadMessages on every
     * page load.
     */
    public ChatHistory historyStore = null;

    /**
     * Screen area of the whole page. The list gets everything except the last footerHeight pixels,
     * which hold the footer.
     */
    public Frame bounds = new Frame();
    /**
     * Replaced by layoutControls: 2 * lineHeight in the one-row layout, or two button rows plus
     * spacing in the two-row layout.
     */
    public int footerHeight = 40;
    public int layoutMode = 1;//1=单行底栏, 2=双行底栏
    /**
     * Width and height of the four paging buttons. These defaults only last until layoutControls,
     * which draw runs before its first paint because needsLayout starts true.
     */
    public int buttonWidth = 30;//第一页   上一页    下一页  最后页
    /**
     * Width of the close button. layoutControls also counts it twice when estimating how wide a
     * one-row footer would be.
     */
    public int navButtonWidth = 40;
    public int buttonHeight = 30;
    /**
     * Set to 4 * lineHeight by layoutControls, and placed there in both layouts.
     */
    public int deleteButtonWidth = 60;//删除本页

    /**
     * List that renders the current page. loadPage closes it and builds a new one for every page
     * that has data, so a reference kept across page changes points at a closed list.
     */
    public ChatInputEditor chatList = null;

    /**
     * onTouch treats a set disabled flag on each of these cells as the marker of the pressed
     * control. draw sets their enabled flags from currentPage and pageCount.
     */
    public CellView deleteButton = new CellView("删除本页", 0);
    public CellView prevButton = new CellView("<", 0);
    public CellView firstButton = new CellView("|<", 0);
    public CellView nextButton =  new CellView(">", 0);
    public CellView lastButton =  new CellView(">|", 0);

    /**
     * Popup of page numbers. Its dragging flag acts as "open": showPagePicker sets it, and
     * onItemClick clears it.
     */
    public ScrollableList pageSelector = null;
    /**
     * Page numbers run from 1 to pageCount inclusive. The constructor replaces this default with
     * the count it is given.
     */
    public int pageCount = 100;
    /**
     * One-based number of the page shown. loadPage sets it only when the page had data. onTouch
     * changes it itself before calling loadPage.
     */
    public int currentPage = 1;

    /**
     * Box around the current page number, recomputed on every draw from lineHeightBelow1.
     */
    public HitBox pageLabelRect = new HitBox();
    /**
     * Arrow button next to the page number. draw sets its bounds on each paint, and onTouch uses
     * them for a widened hit area.
     */
    public ArrowButton pagePicker = new ArrowButton(ArrowButton.DIR_DOWN, 0);
    public CellView closeButton = new CellView("关闭", 0);

    /**
     * When true, draw runs layoutControls first. It starts true, and layoutControls clears it.
     */
    public boolean needsLayout = true;

    /**
     * Cleared at the start of every touch release.
     */
    public boolean handlingTouch = false;
    public String title = "";

    /**
     * Builds the title from the session: the group id when the chat window's type is 1, the
     * contact name otherwise. The list created here stays empty until loadPage replaces it with
     * one built from page data.
     */
    public ChatHistoryPage(ChatFrame chatFrame, int count, ChatHistory store, int dir) {
        if(chatFrame.chatType==1) {
            title = "[" + chatFrame.session.ggPid + "]群的聊天历史记录";
        } else {
            title = "与" + chatFrame.session.name + "的聊天历史记录";
        }
        contact = chatFrame;
        pageCount = count;
        historyStore = store;
        // The chat window's own chatType is ignored here. Widgets built by this page always get 0.
        chatType = 0;

        chatList = new ChatInputEditor(0, chatFrame, 0);//聊天布局
        // Selector rows start at one line height. showPagePicker doubles that each time it opens.
        pageSelector = new ScrollableList(1, ChatLayout.lineHeight, 0);
        pageSelector.listener = this;
        // The popup starts closed. Only a release on the page picker opens it.
        pageSelector.dragging = false;
    }

    /**
     * Turns one record received from the other side into list elements. Type 3 becomes a
     * BurnImageWidget, type 2 a FileTransferPanel, and type 1 a composite entry of several blocks.
     * Any other type adds nothing. A read past the end of bs throws, and loadPage catches that per
     * record, so the rest of the page still loads. pageno picks the page folder that holds saved
     * images and files.
     */
    private void appendMessage(byte msgType, long createTime, byte[] bs, int pageno) {
        System.out.println("append, type=" + msgType + ", bs.length=" + bs.length);

        // The type 3 payload starts with four ints at offsets 0, 4, 8 and 12: image count, width,
        // height and file size.
        if(msgType==3) {//收到阅图消息
            int nfiles = ByteCodec.decodeInt(bs, 0);
            int width = ByteCodec.decodeInt(bs, 4);
            int height = ByteCodec.decodeInt(bs, 8);
            int fileSize = ByteCodec.decodeInt(bs, 12);

            long itemId = contact.session.id;//消息发送者
            short msgId = 0;
            // The sender id at 16 and the short message id at 24 are read only when all 26 bytes
            // are present. Otherwise the session id and 0 are used.
            if((16 + 8 + 2) <= bs.length) {
                itemId = ByteCodec.decodeLong(bs, 16);
                msgId = ByteCodec.decodeShort(bs, 24);
            }
            // The font size follows the chosen size index in ChatLayout. Both header styles use
            // it, each passed through FontTable.clampFont.
            int sizeIndex = ChatLayout.getSizeIndex();
            int fontSize = ChatLayout.textSizes[sizeIndex];

            // The header line shows the time in one colour, then the sender name in a darker one.
            // The -1 and 1 fill the id and state slots, which appendMyMessage fills from the
            // message id and the looked-up state.
            TextInputMessage timeInfo = new TextInputMessage(chatList, -1, 1, 1);
            TextStyle ts1 = new TextStyle(ChatLayout.textSize);
            ts1.foreColor = new ArgbColor(128, 64, 0);
            ts1.fontSize = fontSize;
            FontTable.clampFont(ts1);
            TextInputMessage.appendText(timeInfo, TT365.formatTime(createTime, false) + "  ", ts1);
            timeInfo.lastTime = createTime;
            TextStyle ts2 = new TextStyle(ChatLayout.textSize);//消息发送者昵称
            ts2.foreColor = new ArgbColor(128, 0, 0);
            ts2.fontSize = fontSize;
            FontTable.clampFont(ts2);
            TextInputMessage.appendText(timeInfo, contact.session.name + ": ", ts2);
            // startTime carries the sender id and text carries the name on the header element, not
            // the message time.
            timeInfo.startTime = itemId;
            timeInfo.text = contact.session.name;
            chatList.insertElement(timeInfo, false);

            BurnImageWidget burn = new BurnImageWidget(chatList, createTime, msgId, chatType);
            burn.imageWidth = width;
            burn.imageHeight = height;
            burn.fileSize = fileSize;
            // The image count from offset 0 is stored as the widget's state.
            burn.state = nfiles;
            // Bounds are computed before insertion, from the shared ChatFrame.voiceState.
            burn.bounds = burn.computeBounds(ChatFrame.voiceState);
            chatList.insertElement(burn, false);

            // An empty PlainMessage ends the entry. Every branch that inserts anything ends this
            // way.
            PlainMessage lineInfo = new PlainMessage();
            chatList.insertElement(lineInfo, false);
            // Only the type 3 branch flags the list for a scroll update.
            chatList.scrollDirty = true;
        } else if(msgType==2) {

            // decodeUtf8Prefixed writes the number of bytes a field took into textLen[0], and
            // readPos advances by that count past each string.
            int textLen[] = new int[1];
            long sendTime = ByteCodec.decodeLong(bs, 2);
            long fileId = ByteCodec.decodeLong(bs, 10);
            long totalBytes = ByteCodec.decodeLong(bs, 18);
            // The description is decoded only to learn its length so the next field can be found.
            ByteCodec.decodeUtf8Prefixed(bs, 26, textLen);//描述
            int readPos = 26 + textLen[0];
            String originName = ByteCodec.decodeUtf8Prefixed(bs, readPos, textLen);
            // The extra 8 bytes after the sender name are skipped here.
            readPos += textLen[0] + 8;
            byte fileState = bs[readPos++];
            String filePath = ByteCodec.decodeUtf8Prefixed(bs, readPos, textLen);//文件地址
            readPos += textLen[0];
            long itemId = contact.session.id;
            // The trailing sender id is read only when 8 more bytes remain. Otherwise the session
            // id is used.
            if((readPos + 8) <= bs.length) {
                itemId = ByteCodec.decodeLong(bs, readPos);
            }

            // Incoming records build the panel with 2. appendMyMessage passes 1 for the user's own
            // records.
            FileTransferPanel item = new FileTransferPanel(2, chatList, chatType);
            item.fileId = fileId;
            item.file = new File(filePath);
            // The file name and size come from disk only if the file still exists at the stored
            // path. Otherwise those fields keep the panel's defaults.
            if(item.file.exists()) {
                item.fileName = item.file.getName();
                item.fileSize = (int)item.file.length();
            }
            item.totalBytes = totalBytes;
            item.selfId = TT365.currentName;
            item.peerId = originName;
            item.taskId = itemId;
            item.state = fileState;

            int sizeIndex = ChatLayout.getSizeIndex();
            int fontSize = ChatLayout.textSizes[sizeIndex];
            TextInputMessage timeInfo = new TextInputMessage(chatList, -1, 1, 2);
            TextStyle ts1 = new TextStyle(ChatLayout.textSize);
            ts1.foreColor = new ArgbColor(128, 64, 0);
            ts1.fontSize = fontSize;
            // Only this branch sets ascentOffset on the header styles, to ChatLayout.textSize.
            ts1.ascentOffset = ChatLayout.textSize;
            FontTable.clampFont(ts1);
            TextInputMessage.appendText(timeInfo, TT365.formatTime(sendTime, false) + "  ", ts1);
            timeInfo.lastTime = sendTime;
            TextStyle ts2 = new TextStyle(ChatLayout.textSize);
            ts2.foreColor = new ArgbColor(128, 0, 0);
            ts2.fontSize = fontSize;
            ts2.ascentOffset = ChatLayout.textSize;
            FontTable.clampFont(ts2);
            TextInputMessage.appendText(timeInfo, originName + ": ", ts2);
            timeInfo.startTime = itemId;
            timeInfo.text = originName;
            chatList.insertElement(timeInfo, false);
            // The panel is laid out from ChatFrame.voiceState after its header is inserted and
            // before it is added itself.
            item.bounds = item.layout(ChatFrame.voiceState);
            chatList.insertElement(item, false);
            PlainMessage plainLine = new PlainMessage();
            chatList.insertElement(plainLine, false);

        } else if(msgType==1) {
            int textLen[] = new int[1];
            String sourceName = ByteCodec.decodeUtf8Prefixed(bs, 0, textLen);
            int readPos = 0 + textLen[0];
            byte senderType = bs[readPos++];
            String otherName = "";
            // senderType 1 and 2 carry one extra name. It is used only for type 1, as the owner of
            // the attachment folders. Type 3 carries two strings that are decoded only to skip
            // them.
            if(senderType==1) {
                otherName = ByteCodec.decodeUtf8Prefixed(bs, readPos, textLen);
                readPos += textLen[0];
            } else if(senderType==2) {
                otherName = ByteCodec.decodeUtf8Prefixed(bs, readPos, textLen);
                readPos += textLen[0];
            } else if(senderType==3) {
                ByteCodec.decodeUtf8Prefixed(bs, readPos, textLen);
                readPos += textLen[0];
                ByteCodec.decodeUtf8Prefixed(bs, readPos, textLen);
                readPos += textLen[0];
            }
            // Example: a 7-byte name field, senderType 3 and two 5-byte strings put the time at
            // readPos 7 + 1 + 5 + 5 = 18, the count at 26 and the first block length at 30.
            long timeVal = ByteCodec.decodeLong(bs, readPos);
            readPos += 8;
            int elemCount = ByteCodec.decodeShort(bs, readPos);
            int totalElements = elemCount;
            readPos += 2;
            readPos += 2;

            int len = 0;
            // Each block is copied into its own array so MessageBlock.parse reads it from offset
            // 0, and so the trailing image test can look at its first byte.
            byte[][] fileData = new byte[elemCount][];
            System.out.println("who=" + sourceName + ", elesz=" + elemCount);
            // When the count is 0, nothing is inserted at all, not even the header or the
            // separator.
            if(elemCount > 0) {
                int count = 0;
                // Example: blocks of 3 and 10 bytes move readPos by 2 + 3 + 2 + 10 = 17, which
                // leaves it at the optional sender id.
                while(count < elemCount) {
                    len = ByteCodec.decodeShort(bs, readPos);
                    readPos += 2;
                    fileData[count] = new byte[len];
                    System.arraycopy(bs, readPos, fileData[count], 0, len);
                    count++;
                    readPos += len;
                }
                long itemId = contact.session.id;
                // This sender id goes into the header, names the folder of received emoticons, and
                // is stored in file items.
                if((readPos + 8) <= bs.length) {
                    itemId = ByteCodec.decodeLong(bs, readPos);
                }
                int sizeIndex = ChatLayout.getSizeIndex();
                int fontSize = ChatLayout.textSizes[sizeIndex];
                TextStyle ts1 = new TextStyle(ChatLayout.textSize);
                ts1.foreColor = new ArgbColor(64, 32, 0);
                ts1.fontSize = fontSize;
                FontTable.clampFont(ts1);
                TextStyle ts2 = new TextStyle(ChatLayout.textSize);
                ts2.foreColor = new ArgbColor(64, 0, 0);
                ts2.fontSize = fontSize;
                FontTable.clampFont(ts2);
                TextInputMessage timeInfo = new TextInputMessage(chatList, -1, 1, 0);//消息头  包含昵称  时间  等
                TextInputMessage.appendText(timeInfo, TT365.formatTime(timeVal, false) + "  ", ts1);
                timeInfo.lastTime = timeVal;
                TextInputMessage.appendText(timeInfo, sourceName + ": ", ts2);
                timeInfo.startTime = itemId;
                timeInfo.text = sourceName;
                chatList.insertElement(timeInfo, false);

                // A final block whose first byte is TYPE_IMAGE is taken out of the block loop and
                // rendered first through insertHtml. Lowering elemCount keeps the loop from
                // handling it again.
                if(fileData[elemCount - 1][0]==MessageBlock.TYPE_IMAGE){//图片消息
                    ImageMessage imageBlock = (ImageMessage)MessageBlock.parse(fileData[elemCount - 1]);
                    elemCount -= 1;
                    File imageFile = null;
                    // Only when flags is positive is a local path built: <data
                    // dir>/<id>/chatHis/page<pageno>/imgs/<description>. Otherwise insertHtml gets
                    // a null file.
                    if(imageBlock.flags > 0) {
                        boolean isGroupMsg = false;
                        String ownerName = "";
                        // Group messages (senderType 1) use the group name and groupDataDir.
                        // Others use the sender name and dataDir2. TT365.getItemPages turns that
                        // name into the folder id.
                        if(senderType==1) {
                            isGroupMsg = true;
                            ownerName = otherName;
                        } else {
                            isGroupMsg = false;
                            ownerName = sourceName;
                        }
                        long loadId = TT365.getItemPages(ownerName);
                        File userDir;
                        if(isGroupMsg) {
                            userDir = new File(TT365.groupDataDir,loadId+"");
                        } else {
                            userDir = new File(TT365.dataDir2,loadId+"");
                        }
                        File chatDir = new File(userDir,"chatHis");
                        File pagedir = new File(chatDir,"page"+pageno);
                        File imgdir = new File(pagedir, "imgs");
                        imageFile = new File(imgdir, imageBlock.description);
                    }
                    chatList.insertHtml(imageFile, imageBlock, false);
                }
                // If an image was split off and other blocks remain, a separator and a second,
                // identical header start a new entry for them. Example: three blocks ending in an
                // image give the image entry, then a new header followed by the two other blocks.
                if(elemCount != totalElements) {
                    if(elemCount > 0) {
                        PlainMessage plain = new PlainMessage();
                        chatList.insertElement(plain, false);
                        timeInfo = new TextInputMessage(chatList, -1, 1, 0);//消息头  内容
                        TextInputMessage.appendText(timeInfo, TT365.formatTime(timeVal, false) + "  ", ts1);
                        timeInfo.lastTime = timeVal;
                        TextInputMessage.appendText(timeInfo, sourceName + ": ", ts2);
                        timeInfo.startTime = itemId;
                        timeInfo.text = sourceName;
                        chatList.insertElement(timeInfo, false);
                    }
                }
                System.out.println("txtsz=" + elemCount + ", elesz=" + totalElements);
                // elemCount now excludes any trailing image, so only the remaining blocks are
                // walked, in stored order.
                for(int i = 0; i < elemCount; i++) {
                    byte[] contentData = fileData[i];
                    MessageBlock element = MessageBlock.parse(contentData);
                    // Each block kind becomes its own element. Profiles are appended as styled
                    // text, and link and call items are measured before insertion so their bounds
                    // are set.
                    if(element.kind==MessageBlock.TYPE_PROFILE) {//个人名片
                        ProfilePacket profileInfo = (ProfilePacket)element;
                        chatList.appendText(profileInfo.nickname, profileInfo.profile, false);
                    } else if(element.kind==MessageBlock.TYPE_LINK) {//链接
                        LinkPacket linkElem = (LinkPacket)element;
                        LinkItem linkUI = new LinkItem(linkElem, chatList, chatType);
                        linkUI.bounds = linkUI.measure();
                        chatList.insertElement(linkUI, false);
                    } else if(element.kind==MessageBlock.TYPE_CONTACT) {//电话
                        ContactPacket contactData = (ContactPacket)element;
                        CallItem callUI = new CallItem(contactData, chatList, chatType);
                        callUI.bounds = callUI.measure();
                        chatList.insertElement(callUI, false);
                    } else if(element.kind==MessageBlock.TYPE_COMMAND) {//自定义表情
                        CommandPacket cmdData = (CommandPacket)element;
                        // The shared emoticon image is loaded on first use and then reused by
                        // every command block. Both size fields are set to one line height.
                        if(ChatManager.emoticonImage==null) {
                            ChatManager.loadEmoticonImage();
                        }
                        cmdData.attachment = ChatManager.emoticonImage;
                        cmdData.priority = ChatLayout.lineHeight;
                        cmdData.channel = ChatLayout.lineHeight;
                        chatList.insertElement(cmdData, false);
                    } else if(element.kind==MessageBlock.TYPE_FILE_ELEMENT) {//自带表情
                        FileElement fileElem = (FileElement)element;
                        // Received emoticons are looked up in a folder named after the sender id
                        // from the record trailer, under the file name the block carries.
                        File parent = new File(TT365.biaoqsDir,String.valueOf(itemId));//位置
                        FrameCursor spiner = FrameCursor.load(new File(parent,fileElem.fileName));//表情名称
                        fileElem.header = spiner;
                        // Width and height hints are taken from the loaded animation's frames, so
                        // the element is sized before insertion.
                        fileElem.widthHint = spiner.frames.width;
                        fileElem.heightHint = spiner.frames.height;
                        chatList.insertElement(fileElem, false);
                    }else if(element.kind== MessageBlock.TYPE_IMAGE_PACKET){//普通图片
                        ImagePacket imagePacket = (ImagePacket)element;
                        boolean isGroupMsg = false;
                        String ownerName = "";
                        if(senderType==1) {
                            isGroupMsg = true;
                            ownerName = otherName;
                        } else {
                            isGroupMsg = false;
                            ownerName = sourceName;
                        }
                        long loadId = TT365.getItemPages(ownerName);
                        File userDir;
                        if(isGroupMsg) {
                            userDir = new File(TT365.groupDataDir,loadId+"");
                        } else {
                            userDir = new File(TT365.dataDir2,loadId+"");
                        }
                        File chatDir = new File(userDir,"chatHis");
                        File pagedir = new File(chatDir,"page"+pageno);
                        File imgdir = new File(pagedir, "imgs");
                        // The image is shown only if its file exists in the page's imgs folder.
                        // When the file is missing, nothing is added for this block.
                        File fileDir = new File(imgdir,imagePacket.imageId);
                        if(fileDir.exists()){
                            ChatFrame.sendImageFile(chatList, fileDir, false);
                        }
                    }else if(element.kind == MessageBlock.TYPE_AUDIO) {//音频文件
                        // Audio block layout: a long data length at offset 5, a length-prefixed
                        // file name at 13, then the audio bytes. The bytes are written to a temp
                        // file named by that extension and then handed to the list.
                        byte[] alldata = fileData[i];
                        long vlength = ByteCodec.decodeLong(alldata, 5);
                        String name = ByteCodec.decodeUtf8Prefixed(alldata, 5 + 8, textLen);
                        int fileSend = 5 + 8 + textLen[0];
                        // Example: name "clip.mp3" gives format mp3, and a name with no dot keeps
                        // amr.
                        int index = name.lastIndexOf(".");
                        String format = "amr";
                        if(index != -1) {
                            format = name.substring(index + 1);
                        }
                        File file = FileUtil.createTempFile(format);
                        FileOutputStream ostream = null;
                        // Errors while writing are swallowed. syncAndClose runs either way, and
                        // the file is passed on only if it exists afterwards.
                        try {
                            ostream = new FileOutputStream(file);
                            ostream.write(alldata,fileSend,(int)vlength);
                        } catch(Throwable t) {
                        }
                        FileUtil.syncAndClose(ostream);
                        if(file.exists()){
                            ChatFrame.sendAudioFile(chatList, file, false);
                        }
                    }else if(element.kind == MessageBlock.TYPE_FILE){//文件
                        // A new FilePacket is built rather than inserting the parsed one. It gets
                        // the remote-name path as thumbFile and the local-name path as localFile,
                        // both in the page's imgs folder. The bitmap is loaded only when the
                        // thumbnail exists.
                        FilePacket fileElem = (FilePacket)element;
                        boolean isGroupMsg = false;
                        String ownerName = "";
                        if(senderType==1) {
                            isGroupMsg = true;
                            ownerName = otherName;
                        } else {
                            isGroupMsg = false;
                            ownerName = sourceName;
                        }
                        long loadId = TT365.getItemPages(ownerName);
                        File userDir;
                        if(isGroupMsg) {
                            userDir = new File(TT365.groupDataDir,loadId+"");
                        } else {
                            userDir = new File(TT365.dataDir2,loadId+"");
                        }
                        File chatDir = new File(userDir,"chatHis");
                        File pagedir = new File(chatDir,"page"+pageno);
                        File imgdir = new File(pagedir, "imgs");
                        File file_ = new File(imgdir,fileElem.remoteName);
                        File lo = new File(imgdir,fileElem.localName);
                        FilePacket fileItem = new FilePacket();
                        fileItem.fileInfo = new BitmapHolder();
                        if(file_.exists()) {
                            BitmapHolder.loadFromFile(fileItem.fileInfo, file_, 1);
                        }
                        // offset carries the sender id from the trailer.
                        fileItem.offset = itemId;
                        fileItem.finished = false;
                        fileItem.localName = fileElem.localName;
                        fileItem.localFile=lo;
                        fileItem.remoteName=fileElem.remoteName;
                        fileItem.thumbFile=file_;
                        fileItem.fileType=fileElem.fileType;
                        chatList.insertElement(fileItem, false);
                    } else {
                        // Unknown and unlisted kinds add nothing.
                        if(element.kind==MessageBlock.TYPE_UNKNOWN) {
                        }
                    }
                }
                // One separator closes the entry after all blocks.
                PlainMessage lineInfo = new PlainMessage();
                chatList.insertElement(lineInfo, false);
            }
        }
    }

    /**
     * Same record types as appendMessage, for records the current user sent, so every header names
     * TT365.currentName. Types 3 and 1 look up their id in newStates and pass the found level as
     * the header state. Without a list or a match the state is 1.
     */
    private void appendMyMessage(byte msgType, long timeValue, byte[] bs, int pageno, SortedEntryList newStates) {
        System.out.println("==================TT appendMy! bs.length=" + bs.length);

        if(msgType==3) {
            int imgCount = ByteCodec.decodeInt(bs, 0);
            int width = ByteCodec.decodeInt(bs, 4);
            int height = ByteCodec.decodeInt(bs, 8);
            int fileSize = ByteCodec.decodeInt(bs, 12);

            short msgId = 0;
            // The message id is read only when the 26-byte tail is present. The sender id at 16 is
            // not read, because the sender is always the current user.
            if(26 <= bs.length) {
                msgId = ByteCodec.decodeShort(bs, 24);
            }
            byte msgState = 1;
            if(newStates != null) {
                Marker state = SortedEntryList.find(newStates, msgId);
                if(state != null) {
                    msgState = state.level;
                }
            }
            int sizeIndex = ChatLayout.getSizeIndex();
            int fontSize = ChatLayout.textSizes[sizeIndex];

            // Unlike incoming headers, this one carries the message id and the looked-up state.
            TextInputMessage timeInfo = new TextInputMessage(chatList, msgId, msgState, 1);
            TextStyle ts1 = new TextStyle(ChatLayout.textSize);
            ts1.foreColor = new ArgbColor(128, 64, 0);
            ts1.fontSize = fontSize;
            FontTable.clampFont(ts1);
            TextInputMessage.appendText(timeInfo, TT365.formatTime(timeValue, false) + "  ", ts1);
            timeInfo.lastTime = timeValue;//时间
            timeInfo.startTime = TT365.currentItem.id;
            timeInfo.text = TT365.currentName;
            TextStyle ts2 = new TextStyle(ChatLayout.textSize);
            ts2.foreColor = new ArgbColor(128, 0, 0);
            ts2.fontSize = fontSize;
            FontTable.clampFont(ts2);
            TextInputMessage.appendText(timeInfo, TT365.currentName + ": ", ts2);
            timeInfo.startTime = TT365.currentItem.id;
            timeInfo.text = TT365.currentName;
            chatList.insertElement(timeInfo, false);

            BurnImageWidget burn = new BurnImageWidget(chatList, timeValue, msgId, chatType);
            burn.imageWidth = width;
            burn.imageHeight = height;
            burn.fileSize = fileSize;
            burn.state = imgCount;
            burn.bounds = burn.computeBounds(ChatFrame.voiceState);
            chatList.insertElement(burn, false);

            PlainMessage lineInfo = new PlainMessage();
            chatList.insertElement(lineInfo, false);
            chatList.scrollDirty = true;
        } else if(msgType==2) {

            int textLen[] = new int[1];
            long sendTime = ByteCodec.decodeLong(bs, 2);
            long fileId = ByteCodec.decodeLong(bs, 10);
            long totalBytes = ByteCodec.decodeLong(bs, 18);
            ByteCodec.decodeUtf8Prefixed(bs, 26, textLen);//描述
            int readPos = 26 + textLen[0];
            String originName = ByteCodec.decodeUtf8Prefixed(bs, readPos, textLen);
            readPos += textLen[0] + 8;
            byte fileState = bs[readPos++];
            String filePath = ByteCodec.decodeUtf8Prefixed(bs, readPos, textLen);//文件地址
            // Own file records read no trailing id. The current user's id is used as the task id.
            long itemId = TT365.currentItem.id;

            // Built with 1 here, where incoming file records use 2.
            FileTransferPanel item = new FileTransferPanel(1, chatList, chatType);
            item.fileId = fileId;
            item.file = new File(filePath);
            if(item.file.exists()) {
                item.fileName = item.file.getName();
                item.fileSize = (int)item.file.length();
            }
            item.totalBytes = totalBytes;
            item.selfId = TT365.currentName;
            item.peerId = originName;
            item.taskId = itemId;
            item.state = fileState;

            int sizeIndex = ChatLayout.getSizeIndex();
            int fontSize = ChatLayout.textSizes[sizeIndex];
            // The file header gets no ascentOffset here, unlike the incoming file branch.
            TextInputMessage timeInfo = new TextInputMessage(chatList, -1, 1, 2);
            TextStyle ts1 = new TextStyle(ChatLayout.textSize);
            ts1.foreColor = new ArgbColor(128, 64, 0);
            ts1.fontSize = fontSize;
            FontTable.clampFont(ts1);
            TextInputMessage.appendText(timeInfo, TT365.formatTime(sendTime, false) + "  ", ts1);
            timeInfo.lastTime = sendTime;
            TextStyle ts2 = new TextStyle(ChatLayout.textSize);
            ts2.foreColor = new ArgbColor(128, 0, 0);
            ts2.fontSize = fontSize;
            FontTable.clampFont(ts2);
            TextInputMessage.appendText(timeInfo, TT365.currentName + ": ", ts2);
            timeInfo.startTime = TT365.currentItem.id;
            timeInfo.text = TT365.currentName;
            chatList.insertElement(timeInfo, false);
            item.bounds = item.layout(ChatFrame.voiceState);
            chatList.insertElement(item, false);
            PlainMessage plainLine = new PlainMessage();
            chatList.insertElement(plainLine, false);
        } else if(msgType==1) {
            // Own composite layout differs from incoming: senderType comes first. Then comes the
            // peer or group name (replaced by two skipped strings for type 3), one more skipped
            // string for type 2, one skipped byte, and three shorts: sequence, block count and
            // local order.
            int textLen[] = new int[1];
            byte senderType = bs[0];
            int readPos;
            String otherName;
            if(senderType==3) {
                ByteCodec.decodeUtf8Prefixed(bs, 1, textLen);
                readPos = 1 + textLen[0];
                ByteCodec.decodeUtf8Prefixed(bs, readPos, textLen);
                readPos += textLen[0];
                otherName = "";
            } else {
                otherName = ByteCodec.decodeUtf8Prefixed(bs, 1, textLen);
                readPos = 1 + textLen[0];
                if(senderType==2) {
                    ByteCodec.decodeUtf8Prefixed(bs, readPos, textLen);
                    readPos += textLen[0];
                }
            }
            // Skips the single byte that follows the names.
            readPos++;
            short sequence = ByteCodec.decodeShort(bs, readPos);
            readPos += 2;
            int totalElements = ByteCodec.decodeShort(bs, readPos);
            int elemCount = totalElements;
            readPos += 2;
            int localOrder = ByteCodec.decodeShort(bs, readPos);
            readPos += 2;

            int len = 0;
            byte[][] fileData = new byte[elemCount][];
            byte itemState = 1;
            if(newStates != null) {
                // The state lookup is keyed by the sequence short, which also becomes the header's
                // id.
                Marker state = SortedEntryList.find(newStates, sequence);
                if(state != null) {
                    itemState = state.level;
                }
            }
            System.out.println("elesz=" + elemCount + ", postnum=" + localOrder);
            if(elemCount > 0) {
                int count = 0;
                while(count < elemCount) {
                    len = ByteCodec.decodeShort(bs, readPos);
                    readPos += 2;
                    fileData[count] = new byte[len];
                    System.arraycopy(bs, readPos, fileData[count], 0, len);
                    count++;
                    readPos += len;
                }
                // Without the 8-byte trailer, the id stays 0. It is stored only in file items.
                long itemId = 0;
                if((readPos + 8) <= bs.length) {
                    itemId = ByteCodec.decodeLong(bs, readPos);
                }
                int sizeIndex = ChatLayout.getSizeIndex();
                int fontSize = ChatLayout.textSizes[sizeIndex];
                TextStyle ts1 = new TextStyle(ChatLayout.textSize);
                ts1.foreColor = new ArgbColor(64, 32, 0);
                ts1.fontSize = fontSize;
                FontTable.clampFont(ts1);
                TextStyle ts2 = new TextStyle(ChatLayout.textSize);
                ts2.foreColor = new ArgbColor(64, 0, 0);
                ts2.fontSize = fontSize;
                FontTable.clampFont(ts2);
                TextInputMessage timeInfo = new TextInputMessage(chatList, sequence, itemState, 0);
                TextInputMessage.appendText(timeInfo, TT365.formatTime(timeValue, false) + "  ", ts1);
                timeInfo.lastTime = timeValue;//时间
                TextInputMessage.appendText(timeInfo, TT365.currentName + ": ", ts2);
                timeInfo.startTime = TT365.currentItem.id;
                timeInfo.text = TT365.currentName;
                chatList.insertElement(timeInfo, false);

                // A trailing image is split off as in appendMessage, but the folder owner is
                // always otherName, the peer or group named in the payload.
                if(fileData[elemCount - 1][0]==MessageBlock.TYPE_IMAGE) {
                    ImageMessage imageBlock = (ImageMessage)MessageBlock.parse(fileData[elemCount - 1]);
                    elemCount -= 1;
                    File imageFile = null;
                    if(imageBlock.flags > 0) {
                        boolean isGroupMsg = senderType==1;
                        long loadId = TT365.getItemPages(otherName);
                        File userDir;
                        if(isGroupMsg) {
                            userDir = new File(TT365.groupDataDir,loadId+"");
                        } else {
                            userDir = new File(TT365.dataDir2,loadId+"");
                        }
                        File chatDir = new File(userDir,"chatHis");
                        File pagedir = new File(chatDir,"page"+pageno);
                        File imgdir = new File(pagedir, "imgs");
                        imageFile = new File(imgdir, imageBlock.description);
                    }
                    chatList.insertHtml(imageFile, imageBlock, false);
                }
                // Same rule as for incoming messages: remaining blocks after a split-off image get
                // a separator and a repeated header.
                if(elemCount != totalElements) {
                    if(elemCount > 0) {
                        PlainMessage plain = new PlainMessage();
                        chatList.insertElement(plain, false);
                        timeInfo = new TextInputMessage(chatList, sequence, itemState, 0);
                        TextInputMessage.appendText(timeInfo, TT365.formatTime(timeValue, false) + "  ", ts1);
                        timeInfo.lastTime = timeValue;
                        TextInputMessage.appendText(timeInfo, TT365.currentName + ": ", ts2);
                        timeInfo.startTime = TT365.currentItem.id;
                        timeInfo.text = TT365.currentName;
                        chatList.insertElement(timeInfo, false);
                    }
                }
                for(int i = 0; i < elemCount; i++) {
                    byte[] contentData = fileData[i];
                    MessageBlock element = MessageBlock.parse(contentData);
                    if(element.kind==MessageBlock.TYPE_PROFILE) {
                        ProfilePacket profileInfo = (ProfilePacket)element;
                        chatList.appendText(profileInfo.nickname, profileInfo.profile, false);
                    } else if(element.kind==MessageBlock.TYPE_LINK) {
                        LinkPacket linkElem = (LinkPacket)element;
                        LinkItem linkUI = new LinkItem(linkElem, chatList, chatType);
                        linkUI.bounds = linkUI.measure();
                        chatList.insertElement(linkUI, false);
                    } else if(element.kind==MessageBlock.TYPE_CONTACT) {
                        ContactPacket contactData = (ContactPacket)element;
                        CallItem callUI = new CallItem(contactData, chatList, chatType);
                        callUI.bounds = callUI.measure();
                        chatList.insertElement(callUI, false);
                    } else if(element.kind==MessageBlock.TYPE_COMMAND) {//自定义表情
                        CommandPacket cmdData = (CommandPacket)element;
                        if(ChatManager.emoticonImage==null) {
                            ChatManager.loadEmoticonImage();
                        }
                        cmdData.attachment = ChatManager.emoticonImage;
                        cmdData.priority = ChatLayout.lineHeight;
                        cmdData.channel = ChatLayout.lineHeight;
                        chatList.insertElement(cmdData, false);
                    } else if(element.kind==MessageBlock.TYPE_FILE_ELEMENT) {//自带表情
                        FileElement fileElem = (FileElement)element;
                        // Own emoticons are loaded straight from myBiaoqsDir, with no per-sender
                        // subfolder.
                        FrameCursor spiner = FrameCursor.load(new File(TT365.myBiaoqsDir, fileElem.fileName));
                        fileElem.header = spiner;
                        fileElem.widthHint = spiner.frames.width;
                        fileElem.heightHint = spiner.frames.height;
                        chatList.insertElement(fileElem, false);
                    }else if(element.kind== MessageBlock.TYPE_IMAGE_PACKET){//普通图片
                        ImagePacket imagePacket = (ImagePacket)element;
                        // senderType 1 selects groupDataDir. Every other type, including 3 with
                        // its empty otherName, selects dataDir2.
                        boolean isGroupMsg = senderType==1;
                        long loadId = TT365.getItemPages(otherName);
                        File userDir;
                        if(isGroupMsg) {
                            userDir = new File(TT365.groupDataDir,loadId+"");
                        } else {
                            userDir = new File(TT365.dataDir2,loadId+"");
                        }
                        File chatDir = new File(userDir,"chatHis");
                        File pagedir = new File(chatDir,"page"+pageno);
                        File imgdir = new File(pagedir, "imgs");
                        File fileDir = new File(imgdir,imagePacket.imageId);
                        if(fileDir.exists()){
                            ChatFrame.sendImageFile(chatList, fileDir, false);
                        }
                    }else if(element.kind== MessageBlock.TYPE_AUDIO){//音频
                        // Same audio layout and temp-file handling as in appendMessage.
                        byte[] alldata = fileData[i];
                        long vlength = ByteCodec.decodeLong(alldata,5);
                        String name = ByteCodec.decodeUtf8Prefixed(alldata, 5 + 8, textLen);
                        int fileSend = 5 + 8 + textLen[0];
                        int index = name.lastIndexOf(".");
                        String format = "amr";
                        if(index != -1) {
                            format = name.substring(index + 1);
                        }
                        File file = FileUtil.createTempFile(format);
                        FileOutputStream ostream = null;
                        try {
                            ostream = new FileOutputStream(file);
                            ostream.write(alldata,fileSend,(int)vlength);
                        } catch(Throwable t) {
                        }
                        FileUtil.syncAndClose(ostream);
                        if(file.exists()){
                            ChatFrame.sendAudioFile(chatList, file, false);
                        }
                    } else if(element.kind == MessageBlock.TYPE_FILE) {
                        FilePacket fileElem = (FilePacket)element;
                        boolean isGroupMsg = senderType==1;
                        long loadId = TT365.getItemPages(otherName);
                        File userDir;
                        if(isGroupMsg) {
                            userDir = new File(TT365.groupDataDir,loadId+"");
                        } else {
                            userDir = new File(TT365.dataDir2,loadId+"");
                        }
                        File chatDir = new File(userDir,"chatHis");
                        File pagedir = new File(chatDir,"page"+pageno);
                        File imgdir = new File(pagedir, "imgs");
                        // The same imgs folder as for images. The thumbnail is loaded only if it
                        // exists, and offset gets the trailer id, 0 when absent.
                        File file_ = new File(imgdir,fileElem.remoteName);
                        File lo = new File(imgdir,fileElem.localName);
                        FilePacket fileItem = new FilePacket();
                        fileItem.fileInfo = new BitmapHolder();
                        if(file_.exists()) {
                            BitmapHolder.loadFromFile(fileItem.fileInfo, file_, 1);
                        }
                        fileItem.offset = itemId;
                        fileItem.finished = false;
                        fileItem.localName = fileElem.localName;
                        fileItem.localFile=lo;
                        fileItem.remoteName=fileElem.remoteName;
                        fileItem.thumbFile=file_;
                        fileItem.fileType=fileElem.fileType;
                        chatList.insertElement(fileItem, false);
                    } else {
                        if(element.kind==MessageBlock.TYPE_UNKNOWN) {
                        }
                    }
                }
                // One separator closes the entry after all blocks.
                PlainMessage lineInfo = new PlainMessage();
                chatList.insertElement(lineInfo, false);
            }
        }
    }

    /**
     * Fills the selector with labels "1" to pageCount, sizes it, places it, and opens it. x is the
     * horizontal centre of the popup, and y is where its bottom should sit.
     */
    private void showPagePicker(int x, int y) {
        pageSelector.labels = new String[pageCount];
        for(int i = 1; i <= pageSelector.labels.length; i++) {
            pageSelector.labels[i - 1] = i + "";
        }
        // Rows are two line heights tall so each number is easier to hit.
        int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;//rowHeight
        pageSelector.setRowHeight(rowHeight);   //行高

        int boarderX = 0, boarderY = 0, boarderWidth = 0, boarderHeight = 0;

        // Full height fits every row plus 5 pixels. Example: pageCount 3 with lineHeight 20 gives
        // 40 * 3 + 5 = 125.
        boarderHeight = rowHeight * pageSelector.labels.length + 5;
        boarderWidth = 90;
        Paint paint = ChatLayout.getPaintBelow1();
        for(int i = 0; i < pageSelector.labels.length; i++) {
            // Width is at least 90, widened to the longest label plus one line height of padding
            // on each side.
            int width = (int)paint.measureText(pageSelector.labels[i]) + 2 * ChatLayout.lineHeight;
            if(boarderWidth < width) {
                boarderWidth = width;
            }
        }

        // Centres the popup on x with its bottom at y. Example: x 100 and width 90 put the left
        // edge at 55.
        boarderX = x - boarderWidth / 2;
        boarderY = y - boarderHeight;

        // Horizontal clamping uses bounds.width: the popup is pushed left if it would pass the
        // right edge, then kept at 0 or more.
        boarderX = boarderX + boarderWidth > bounds.width
            ? bounds.width - boarderWidth : boarderX;
        boarderX = boarderX < 0 ? 0 : boarderX;

        // Height is capped to the area above the footer. Then the top is moved so the bottom stays
        // above the footer and the top stays at or below bounds.top. Example: 20 pages at
        // lineHeight 20 need 805, but a 600-high page with a 40 footer caps it at 560. A y of 559
        // gives top -1, which clamps to 0.
        boarderHeight = boarderHeight > bounds.height - footerHeight
            ? bounds.height - footerHeight : boarderHeight;
        boarderY = boarderY + boarderHeight > bounds.top + bounds.height - footerHeight
            ? bounds.top + bounds.height - footerHeight - boarderHeight : boarderY;
        boarderY = boarderY < bounds.top ? bounds.top : boarderY;
        pageSelector.setBounds(boarderX, boarderY, boarderWidth, boarderHeight);

        // Setting dragging marks the popup open. onTouch then forwards releases to it, and
        // onItemClick closes it.
        pageSelector.dragging = true;
    }

    /**
     * Sizes every footer control from ChatLayout.lineHeight, picks the footer layout, places the
     * delete and close buttons, and gives the list the area above the footer. The paging buttons
     * and page label are placed in draw instead.
     */
    public final void layoutControls() {
        needsLayout = false;
        buttonWidth = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
        navButtonWidth = 2 * ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
        buttonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
        deleteButtonWidth = 4 * ChatLayout.lineHeight;
        // Estimates the width a single row of all footer controls would need. Example: lineHeight
        // 20 gives buttonWidth 30, navButtonWidth 50, buttonHeight 30 and deleteButtonWidth 80, so
        // 4 * 40 + 50 + 10 + 80 + 10 + 30 + 10 + 50 = 400.
        int _height = 4 * (buttonWidth + ChatLayout.lineHeight / 2) + navButtonWidth + ChatLayout.lineHeight / 2 +
            deleteButtonWidth + ChatLayout.lineHeight / 2 + buttonWidth + ChatLayout.lineHeight / 2 + navButtonWidth;

        // The one-row footer is used only when that estimate is less than the page width.
        // Otherwise two rows are stacked. With lineHeight 20 the footer is then 2 * 30 + 10 * 3 =
        // 90 high.
        if(_height < bounds.width) {
            layoutMode = 1;//单行底栏
            footerHeight = 2 * ChatLayout.lineHeight;
        } else {
            layoutMode = 2;//双行底栏
            footerHeight = 2 * buttonHeight + ChatLayout.lineHeight / 2 * 3;
        }

        if(layoutMode==1) {
            // Buttons are centred vertically in the footer. Close sits a quarter line from the
            // right edge, and delete sits half a line to its left. Example: width 480 and
            // lineHeight 20 put close at 425 and delete at 335.
            int top = bounds.top + bounds.height - footerHeight + (footerHeight - buttonHeight) / 2;//bounds 最上
            int pu = bounds.left + bounds.width - ChatLayout.lineHeight / 4 - navButtonWidth;//bounds 左侧
            closeButton.setBounds(pu, top, navButtonWidth, buttonHeight);
            pu -= (deleteButtonWidth + ChatLayout.lineHeight / 2);
            deleteButton.setBounds(pu, top, deleteButtonWidth, buttonHeight);
        } else {
            int fullHeight = footerHeight;
            // The leftover height after two button rows and a small gap is split into three, and
            // delete and close go on the second row. Example: footer 90, buttonHeight 30 and
            // lineHeightBelow1 16 give gap 24, ver 8, and a row top 52 below the footer top.
            int gap = fullHeight - (2 * buttonHeight + ChatLayout.lineHeightBelow1 * 2 / 5);
            int ver = gap / 3;//按照顺序竖直排列
            int top = bounds.top + bounds.height - footerHeight + ver + buttonHeight + ChatLayout.lineHeightBelow1 * 2 / 5 + ver;
            int hor2 = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;//水平距离
            // Delete and close are centred as a pair with a 1.5-line gap. If that leaves less than
            // the gap on each side, the free width is split into three equal parts instead.
            // Example: width 200 gives hor2 = hor1 = 23.
            int hor1 = (bounds.width - navButtonWidth - deleteButtonWidth - hor2) / 2;//中间
            if(hor1 < hor2) {
                hor2 = (bounds.width - navButtonWidth - deleteButtonWidth) / 3;
                hor1 = hor2;
            }
            hor1 += bounds.left;
            deleteButton.setBounds(hor1, top, deleteButtonWidth, buttonHeight);
            hor2 = hor1 + deleteButtonWidth + hor2;
            closeButton.setBounds(hor2, top, navButtonWidth, buttonHeight);
        }
        // Keeps the list's height in step with the footer height just chosen.
        chatList.setBounds(bounds.left, bounds.top, bounds.width, bounds.height - footerHeight);
    }

    /**
     * Reads page id and rebuilds chatList from it. A page is a run of records: a 4-byte length
     * msgLength, then msgLength bytes made of an 8-byte time, a type byte, a flag byte and msgLength - 10 payload
     * bytes, so each record takes 4 + msgLength bytes. Example: msgLength = 30 gives a 20-byte payload and
     * moves offset on by 34.
     */
    public final void loadPage(int id) {
        try {
            int offset = 0;
            byte[] bs = null;
            // When the window's type is 1, the page is loaded from the group area, with isGrouping
            // passed to loadPageBytes.
            String accountName = contact.session.name;
            boolean isGrouping = false;
            String boundName = "";
            if(contact.chatType==1) {
                isGrouping = true;
                boundName = contact.session.ggPid;
            }
            // The session id and page number select the stored page.
            bs = ChatHistory.loadPageBytes(contact.session.id, id, historyStore, isGrouping);
            // An empty or missing page clears the list and returns, so currentPage keeps its value
            // and no states are loaded.
            if(bs==null || bs.length <= 0) {
                if(chatList!=null) {
                    chatList.clear();
                }
                return;
            } else {
                // From here on the page is treated as shown, even if its records later fail to
                // decode.
                currentPage = id;
                // Per-message states for this page. appendMyMessage uses them to mark the user's
                // own messages.
                SortedEntryList list = ChatHistory.loadMessages(contact.session.id, id, historyStore);
                if(chatList!=null) {
                    // The old list is closed before being replaced, and the new one is sized to
                    // the area above the footer.
                    chatList.close();
                }
                chatList = new ChatInputEditor(0, contact, chatType);
                chatList.setBounds(bounds.left, bounds.top, bounds.width, bounds.height - footerHeight);
                // Records are read while at least one byte follows a length field. A trailing
                // fragment shorter than that is ignored.
                while((offset + 4) < bs.length) {
                    int msgLength = ByteCodec.decodeInt(bs, offset);//消息长度
                    // A record of length 1 adds a line break and skips 5 bytes, without reading a
                    // time, type or flag.
                    if(msgLength == 1) {
                        offset += 4 + msgLength;
                        TextStyle sphereText = new TextStyle(ChatLayout.textSize);
                        chatList.appendText("\n", sphereText, false);
                        continue;
                    }
                    // A record whose header would reach the end of the data stops the loop,
                    // leaving the records already added in place.
                    if(offset + 14 >= bs.length) {
                        break;
                    }
                    long createTime = ByteCodec.decodeLong(bs, 4 + offset);//时间
                    byte itemType = bs[offset + 4 + 8];//信息类型
                    byte itemFlag = bs[offset + 4 + 8 + 1];//标记
                    // A length outside 10 to 10240 throws. The outer catch then ends the load with
                    // only the earlier records shown.
                    if(msgLength < 10 || msgLength > 10240) {
                        throw new Exception("msgL=" + msgLength);
                    }
                    byte[] packetData = new byte[msgLength - 10];
                    // The payload starts after the 4-byte length, 8-byte time, type byte and flag
                    // byte, which is 14 bytes into the record.
                    System.arraycopy(bs, 4 + 8 + 1 + 1 + offset, packetData, 0, msgLength - 10);
                    offset += (4 + msgLength);//本条消息正文
                    // Each record's decoding is caught separately, so one bad record does not stop
                    // the rest. A flag of 0 or less marks a received message, and any positive
                    // flag marks the user's own.
                    try {
                        if(itemFlag <= 0) {
                            appendMessage(itemType, createTime, packetData, id);
                        } else {
                            appendMyMessage(itemType, createTime, packetData, id, list);
                        }
                    } catch(Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Handles a touch release. Of the cells, the first whose disabled flag is set is taken as the
     * pressed one. Its flag is cleared, it is redrawn, and its action runs only if the release
     * point is still inside it. Only one branch runs per release, in the order listed.
     */
    public final void onTouch(int x, int y) {
        try {
            handlingTouch = false;
            // Closing releases the page, hides the selected panel if any, and sends the main view
            // back to stage 0 before asking it to redraw.
            if(closeButton.disabled) {
                closeButton.disabled = false;
                closeButton.drawToSurface();
                if(closeButton.containsPoint(x, y)) {
                    try {
                        //关闭对话
                        release();
                        LayoutPanel activity = TT365View.getSelectedListener();
                        if(activity!=null) {
                            activity.setVisible(false);
                        }
                        TT365.mainView.stage = 0;
                        TT365.mainView.isReady2();

                    } catch(Throwable t) {
                        t.printStackTrace();
                        Log.i("KKK", "ex1=" + t.toString());
                    }
                }

            } else if(pageSelector.dragging && pageSelector.touching) {
                // An open selector that is being touched takes the release before the list or the
                // buttons below it.
                pageSelector.onRelease(x, y);
            } else if(chatList.touchActive) {
                // A gesture that started in the list ends in the list.
                chatList.onTouchUp(x, y);
            } else if(deleteButton.disabled) {
                // Delete does nothing here but store this page and a dialog id. The page is
                // removed only if the confirmation dialog handled elsewhere acts on
                // TT365.pendingHistoryPage.
                deleteButton.disabled = false;
                deleteButton.drawToSurface();
                if(deleteButton.containsPoint(x, y)) {
                    if(pageCount > 0) {
                        TT365.pendingHistoryPage = this;
                        TT365.askDialogId = DialogType.ASK_DIALOG;
                        //删除本页
                        TT365.mainView.log("TT_AskDia");
                    }
                }
            } else if(prevButton.disabled) {
                prevButton.disabled = false;
                prevButton.drawToSurface();
                if(prevButton.containsPoint(x, y)) {
                    // The paging buttons check their limits before moving. Then they set
                    // currentPage, reload and repaint. Example: on page 1, first and previous do
                    // nothing, and on page pageCount, next and last do nothing.
                    if(currentPage > 1) {
                        currentPage--;
                        loadPage(currentPage);
                        drawOnSurface();
                    }
                }
            } else if(firstButton.disabled) {
                firstButton.disabled = false;
                firstButton.drawToSurface();
                if(firstButton.containsPoint(x, y)) {
                    if(currentPage > 1) {
                        currentPage = 1;
                        loadPage(currentPage);
                        drawOnSurface();
                    }
                }
            } else if(nextButton.disabled) {
                nextButton.disabled = false;
                nextButton.drawToSurface();
                if(nextButton.containsPoint(x, y)) {
                    // Next and last are limited by pageCount, so with pageCount 5 on page 5 no
                    // reload happens.
                    if(currentPage < pageCount) {
                        currentPage++;
                        loadPage(currentPage);
                        drawOnSurface();
                    }
                }
            } else if(lastButton.disabled) {
                lastButton.disabled = false;
                lastButton.drawToSurface();
                if(lastButton.containsPoint(x, y)) {
                    if(currentPage < pageCount) {
                        currentPage = pageCount;
                        loadPage(currentPage);
                        drawOnSurface();
                    }
                }
            } else if(pagePicker.pressed) {
                pagePicker.pressed = false;
                pagePicker.drawToSurface();
                // The picker's hit area reaches left over the page number box and its prefix text,
                // and a quarter line past the arrow on the other sides. So a tap on the number
                // also opens the list.
                if((x >= (pagePicker.left - ChatLayout.lineHeightBelow1 / 2 -
                    3 * ChatLayout.lineHeightBelow1)) && x < (pagePicker.left + pagePicker.width +
                    ChatLayout.lineHeightBelow1 / 4)
                    && y >= (pagePicker.top - ChatLayout.lineHeightBelow1 / 4) &&
                    y < (pagePicker.top + pagePicker.height + ChatLayout.lineHeightBelow1 / 4)) {
                    // The popup is anchored one pixel above the footer top, centred on the touch
                    // x.
                    showPagePicker(x, bounds.top + bounds.height - 1 - footerHeight);
                    pageSelector.redraw();
                }
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }

    }

    /**
     * Called by the page selector with a zero-based row. Example: row 2 selects page 3. It reloads
     * only if that page differs and is within pageCount. The selector is closed and the page
     * repainted in every case.
     */
    @Override
    public final void onItemClick(int index, String what, Object obj) {
        if(obj==pageSelector) {
            int newPage = index + 1;
            if(currentPage != newPage) {
                if(newPage <= pageCount) {
                    currentPage = newPage;
                    loadPage(currentPage);
                }
            }
            pageSelector.dragging = false;
            drawOnSurface();
        }
    }

    /**
     * Paints the list, then the footer: the page label group centred in its space, the paging
     * buttons on both sides of it, then delete and close. Layout runs first if needed, and all
     * errors are swallowed so a bad frame does not escape.
     */
    public final void draw(Canvas graphics) {
        try {
            if(needsLayout) {
                layoutControls();
            }

            // The clip is reset to the full screen with REPLACE before the list is drawn, so any
            // earlier clip on this canvas does not cut it.
            graphics.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
            Paint paint = ChatLayout.getPaintBelow1();
            chatList.draw(graphics);

            // Widened again with a REPLACE so the footer is not limited by any clip set while the
            // list was drawn.
            graphics.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);

            // Footer top. The footer runs to the bottom of bounds.
            int offset = bounds.top + bounds.height - footerHeight;
            // Estimated width of the prefix text, number box, picker and suffix text. Example:
            // lineHeightBelow1 16 and lineHeight 20 give 88, and textWidth adds 8 for 96.
            int textWidth2 = 2 * ChatLayout.lineHeightBelow1 + 2 * ChatLayout.lineHeight +
                ChatLayout.lineHeightBelow1;

            // The footer rectangle is drawn in colour (0, 132, 132), the same colour given to the
            // picker background.
            paint.setARGB(255, 0, 132, 132);
            graphics.drawRect(bounds.left, offset, bounds.left + bounds.width, bounds.top + bounds.height, paint);
            ArgbColor textColor = new ArgbColor(ArgbColor.PALETTE_27, true);
            int textWidth = (textWidth2 + ChatLayout.lineHeightBelow1 / 2);

            // In the two-row layout, the label group is centred across the full width on the first
            // row.
            if(layoutMode==2) {
                int pu = bounds.left;
                // Example: width 360 and textWidth 96 start the group at 133.
                int textFull2 = pu + (bounds.width - textWidth) / 2 + 1;
                // Same vertical split as layoutControls: ver is a third of the height left after
                // two rows and the small gap.
                int ver = (footerHeight - 2 * buttonHeight - ChatLayout.lineHeightBelow1 * 2 / 5) / 3;
                int top2 = bounds.top + bounds.height - footerHeight + ver;
                paint.setARGB(255, 0, 0, 0);
                graphics.drawText("第", textFull2, (buttonHeight - ChatLayout.lineHeightBelow1) / 2 + top2 + ChatLayout.ascentBelow1, paint);
                // The number box starts a quarter line after the prefix text, is 2 *
                // lineHeightBelow1 wide, and is centred vertically in the button row.
                int labelLeft = textFull2 + ((int)paint.measureText("第") + ChatLayout.lineHeightBelow1 / 4);

                paint.setARGB(255, 255, 255, 255);
                pageLabelRect.left = labelLeft;
                pageLabelRect.width = 2 * ChatLayout.lineHeightBelow1;
                pageLabelRect.height = ChatLayout.lineHeightBelow1 + 2 * ChatLayout.lineHeightBelow1 / 5;
                pageLabelRect.top = (buttonHeight - pageLabelRect.height) / 2 + top2;
                graphics.drawRect(pageLabelRect.left, pageLabelRect.top,
                    pageLabelRect.left + pageLabelRect.width, pageLabelRect.top + pageLabelRect.height, paint);
                paint.setColor(textColor.getArgb());
                // The page number is centred in its box by measuring its text width.
                graphics.drawText(currentPage + "", pageLabelRect.left + (int)(pageLabelRect.width -
                    paint.measureText(currentPage + "")) / 2, pageLabelRect.top + (pageLabelRect.height -
                    ChatLayout.lineHeightBelow1) / 2 + ChatLayout.ascentBelow1, paint);
                // The picker follows the box after a quarter-line gap. It is 1.5 *
                // lineHeightBelow1 square, with an arrow two thirds as high as it is wide.
                pu = pageLabelRect.width + ChatLayout.lineHeightBelow1 / 4 + labelLeft;
                pagePicker.arrowWidth = ChatLayout.lineHeightBelow1;
                pagePicker.arrowHeight = pagePicker.arrowWidth * 2 / 3;
                pagePicker.backgroundColor = new ArgbColor(0, 132, 132);
                pagePicker.arrowColor = new ArgbColor(0, 0, 0);
                pagePicker.setBounds(pu, top2 + (buttonHeight - ChatLayout.lineHeightBelow1 -
                    ChatLayout.lineHeightBelow1 / 2) / 2, ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 2,
                    ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 2);
                pagePicker.drawButton(graphics);
                pu += (pagePicker.width + ChatLayout.lineHeightBelow1 / 4);
                paint.setARGB(255, 0, 0, 0);
                graphics.drawText("页", pu, (buttonHeight - ChatLayout.lineHeightBelow1) / 2 + top2 + ChatLayout.ascentBelow1, paint);
                pu += ((int)paint.measureText("页") + 1);
                // deltaW is the gap between the previous button and the label group, mirrored for
                // next. deltaH is the gap between the two buttons on each side.
                int deltaW = ChatLayout.lineHeightBelow1;
                int deltaH = ChatLayout.lineHeightBelow1 / 2;
                int left = textFull2 - 2 * buttonWidth - deltaW - deltaH;
                // If first would start left of bounds, deltaW shrinks first, down to half a line,
                // then deltaH shrinks, down to 0. Example: textFull2 70, buttonWidth 30,
                // lineHeightBelow1 16 and left edge 0 give deltaW 8 and deltaH 2, so first lands
                // at 0.
                while(left < bounds.left && deltaW > ChatLayout.lineHeightBelow1 / 2) {
                    deltaW--;
                    left = textFull2 - 2 * buttonWidth - deltaW - deltaH;
                }
                while(left < bounds.left && deltaH > 0) {
                    deltaH--;
                    left = textFull2 - 2 * buttonWidth - deltaW - deltaH;
                }
                // First and previous are enabled only past page 1.
                if(currentPage > 1) {
                    firstButton.enabled = true;
                    prevButton.enabled = true;
                } else {
                    firstButton.enabled = false;
                    prevButton.enabled = false;
                }
                firstButton.setBounds(left, top2, buttonWidth, buttonHeight);
                firstButton.draw(graphics);
                left += (buttonWidth + deltaH);
                prevButton.setBounds(left, top2, buttonWidth, buttonHeight);
                prevButton.draw(graphics);
                // Next and last mirror the left side, using the same gaps, so the layout stays
                // symmetric after any shrinking.
                pu += deltaW;
                // Next and last are enabled only before the last page.
                if(currentPage < pageCount) {
                    nextButton.enabled = true;
                    lastButton.enabled = true;
                } else {
                    nextButton.enabled = false;
                    lastButton.enabled = false;
                }
                nextButton.setBounds(pu, top2, buttonWidth, buttonHeight);
                nextButton.draw(graphics);
                pu += (deltaH + buttonWidth);
                lastButton.setBounds(pu, top2, buttonWidth, buttonHeight);
                lastButton.draw(graphics);

            } else {
                int pu = bounds.left;
                // In the one-row layout, the label group is centred in the space left of the
                // delete button. Example: delete at 335 and textWidth 96 start it at 120.
                int textFull2 = pu + (deleteButton.left - bounds.left - textWidth) / 2 + 1;
                // All footer controls share one vertically centred row.
                int top2 = bounds.top + bounds.height - footerHeight + (footerHeight - buttonHeight) / 2;
                paint.setARGB(255, 0, 0, 0);
                graphics.drawText("第", textFull2, (buttonHeight - ChatLayout.lineHeightBelow1) / 2 +
                    top2 + ChatLayout.ascentBelow1, paint);
                int labelLeft = textFull2 + ((int)paint.measureText("第") + ChatLayout.lineHeightBelow1 / 4);

                paint.setARGB(255, 255, 255, 255);
                pageLabelRect.left = labelLeft;
                pageLabelRect.width = 2 * ChatLayout.lineHeightBelow1;
                pageLabelRect.height = ChatLayout.lineHeightBelow1 + 2 * ChatLayout.lineHeightBelow1 / 5;
                pageLabelRect.top = (buttonHeight - pageLabelRect.height) / 2 + top2;
                graphics.drawRect(pageLabelRect.left, pageLabelRect.top,
                    pageLabelRect.left + pageLabelRect.width, pageLabelRect.top + pageLabelRect.height, paint);
                paint.setColor(textColor.getArgb());
                graphics.drawText(currentPage + "", pageLabelRect.left + (int)(pageLabelRect.width -
                    paint.measureText(currentPage + "")) / 2, pageLabelRect.top + (pageLabelRect.height -
                    ChatLayout.lineHeightBelow1) / 2 + ChatLayout.ascentBelow1, paint);

                pu = pageLabelRect.width + ChatLayout.lineHeightBelow1 / 4 + labelLeft;
                pagePicker.arrowWidth = ChatLayout.lineHeightBelow1;
                pagePicker.arrowHeight = pagePicker.arrowWidth * 2 / 3;
                pagePicker.backgroundColor = new ArgbColor(0, 132, 132);
                pagePicker.arrowColor = new ArgbColor(0, 0, 0);
                pagePicker.setBounds(pu, top2 + (buttonHeight - ChatLayout.lineHeightBelow1 -
                    ChatLayout.lineHeightBelow1 / 2) / 2, ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 2,
                    ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 2);
                pagePicker.drawButton(graphics);
                pu += (pagePicker.width + ChatLayout.lineHeightBelow1 / 4);
                paint.setARGB(255, 0, 0, 0);
                graphics.drawText("页", pu, (buttonHeight - ChatLayout.lineHeightBelow1) / 2 + top2 + ChatLayout.ascentBelow1, paint);
                pu += ((int)paint.measureText("页") + 1);
                int deltaW = ChatLayout.lineHeightBelow1;
                int deltaH = ChatLayout.lineHeightBelow1 / 2;
                int left = textFull2 - 2 * buttonWidth - deltaW - deltaH;
                while(left < bounds.left && deltaW > ChatLayout.lineHeightBelow1 / 2) {
                    deltaW--;
                    left = textFull2 - 2 * buttonWidth - deltaW - deltaH;
                }
                while(left < bounds.left && deltaH > 0) {
                    deltaH--;
                    left = textFull2 - 2 * buttonWidth - deltaW - deltaH;
                }
                if(currentPage > 1) {
                    firstButton.enabled = true;
                    prevButton.enabled = true;
                } else {
                    firstButton.enabled = false;
                    prevButton.enabled = false;
                }
                firstButton.setBounds(left, top2, buttonWidth, buttonHeight);
                firstButton.draw(graphics);
                left += (buttonWidth + deltaH);
                prevButton.setBounds(left, top2, buttonWidth, buttonHeight);
                prevButton.draw(graphics);
                pu += deltaW;
                if(currentPage < pageCount) {
                    nextButton.enabled = true;
                    lastButton.enabled = true;
                } else {
                    nextButton.enabled = false;
                    lastButton.enabled = false;
                }
                nextButton.setBounds(pu, top2, buttonWidth, buttonHeight);
                nextButton.draw(graphics);
                pu += (deltaH + buttonWidth);
                lastButton.setBounds(pu, top2, buttonWidth, buttonHeight);
                lastButton.draw(graphics);

            }

            // Delete is enabled only while at least one page exists. It and close keep the
            // positions set by layoutControls.
            if(pageCount > 0) {
                deleteButton.enabled = true;
            } else {
                deleteButton.enabled = false;
            }
            deleteButton.draw(graphics);
            closeButton.draw(graphics);

        } catch(Throwable t) {
            t.printStackTrace();
        }

    }

    /**
     * Repaints only this page's area on the shared surface. It returns without drawing, and
     * without error, when there is no surface or the chat window is not ready.
     */
    public final void drawOnSurface() {
        try {
            if(TT365.surfaceView==null) {
                return;
            }
            if(!contact.isReady()) {
                return;
            }
            // While the frame counter is below both maxFrames and minFrames, or the surface stage
            // is below 3, the surface is asked to redraw itself through isReady2 instead.
            if(TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames && TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames) {
                TT365.surfaceView.isReady2();
                return;
            }
            if(TT365.surfaceView.stage < 3) {
                TT365.surfaceView.isReady2();
                return;
            }
            Canvas gc = null;
            boolean succ = false;
            try {
                // Only the page's bounds are locked, so the rest of the surface keeps its pixels.
                gc = TT365.surfaceView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));
                if(gc!=null) {
                    succ = true;
                    draw(gc);
                }
            } catch(Throwable t) {
            }
            // The canvas is unlocked and posted only when locking returned one. Failures in
            // drawing or posting are swallowed.
            if(succ) {
                try {
                    TT365.surfaceView.holder.unlockCanvasAndPost(gc);
                } catch(Throwable t) {
                }
            }
        } catch(Throwable t) {
        }
    }

    /**
     * Detaches the page from its chat window and closes the list. The close button calls this
     * before hiding the panel, and nothing here reopens the list afterwards.
     */
    public final void release() {
        contact.historyPage = null;
        chatList.close();
    }
}
