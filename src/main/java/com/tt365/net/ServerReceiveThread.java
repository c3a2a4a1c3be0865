/*
 * Reads the server's byte stream on its own thread, gathering it in recvBuf and handing every
 * complete unit to a dispatcher keyed on the first byte. Three one-byte controls (keep-alive 128,
 * ack 9, ack request 8) are answered at once; every other frame is an id, a 2-byte length (4 bytes
 * for id 0x33), a 2-byte sequence number and a body. Sequence numbers, tracked in
 * writer.receivedSeq, drop repeats and are acknowledged back through the writer. While
 * pendingDownload is set, incoming bytes are raw file content written to disk instead of frames.
 * Handlers update user and chat state in SearchPage, ChatManager, ChatListView, ContactListPanel
 * and TT365, insert elements into the sender's ChatFrame, and answer through
 * ChatManager.sendRelayMessage or writer.enqueue. When reading stops, run deletes any partial
 * download and tells the writer whether the close was requested or passive.
 */
package com.tt365.net;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.tt365.ChatHistory;
import com.tt365.ChatLayout;
import com.tt365.ContactEntry;
import com.tt365.GeoUtils;
import com.tt365.R;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TreeNode;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.msg.BurnImageWidget;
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
import com.tt365.util.DownloadEntry;
import com.tt365.util.FileInfo;
import com.tt365.util.FileUtil;
import com.tt365.util.FontTable;
import com.tt365.util.FrameCursor;
import com.tt365.util.ImageException;
import com.tt365.util.Packet;
import com.tt365.util.TextStyle;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * run and the handlers it calls use recvBuf, bufPos and pendingDownload from this one thread,
 * without locking.
 */
public final class ServerReceiveThread extends Thread {
	/**
	 * The sending side of this connection. Replies go out through enqueue, and it keeps
	 * receivedSeq, ackedSeq, retryCount, state, and the backupQueue of sent frames that id 125
	 * replies are matched against.
	 */
	public ServerConnection writer = null;
	public InputStream input = null;
	/**
	 * Set by id 123 or when run ends. Both loops in run test it, so setting it stops reading once
	 * the current buffer has been processed.
	 */
	public boolean closed = false;
	public boolean paused = false;
	
	/**
	 * Starts at 10 KB. run grows it when full, and it shrinks back once emptied, so a large frame
	 * costs memory only while it is buffered.
	 */
	public byte[] recvBuf = new byte[10240]; //temporarily save the received frame.
	/**
	 * The count of valid bytes at the start of recvBuf. consumeBytes shifts what remains down to
	 * index 0, so every parse starts at recvBuf[0].
	 */
	public int bufPos = 0;
	/**
	 * While set, the stream carries raw file bytes instead of frames: bytesDone holds the
	 * announced size, retryCount the bytes written so far, and output the open file. In this class
	 * cancelled is set only by the id 113 handler, and it sends completion to the video branch.
	 */
	public DownloadEntry pendingDownload = null;
	
	public ServerReceiveThread(ServerConnection w, InputStream is) {
		writer = w;
		input = is;
	}
	
	/**
	 * Consumes as many complete units as recvBuf holds, each handled before the next. A partial
	 * frame leaves the loop with its bytes kept, and run appends more and calls again. Exceptions
	 * from parsing or handlers propagate to run and end the connection.
	 */
	private void processBuffer() throws Exception {
		while (bufPos > 0) {
			if (pendingDownload != null) {
				// raw file data follows until the announced size is reached
				int len = (int)(pendingDownload.bytesDone - pendingDownload.retryCount);
				// len is at most the part still missing. With 1000 announced, 900 written and 300
				// buffered, len is 100; after completion the other 200 bytes are parsed as frames
				// in the same loop.
				if (len > bufPos)
					len = bufPos;
				pendingDownload.output.write(recvBuf, 0, len);
				pendingDownload.retryCount += len;
				consumeBytes(len);
				int percent = 0;
				// The percentage is taken against TT365.timeFn, which the id 113 handler sets to
				// the file size. With timeFn 0 it stays 0, a finished file shows 100, and 250 of
				// 1000 bytes gives 25.
				if (TT365.timeFn > 0L) {
					if (pendingDownload.retryCount >= pendingDownload.bytesDone)
						percent = 100;
					else {
						percent = (int)(pendingDownload.retryCount * 100 / TT365.timeFn);
						if (percent > 100)
							percent = 100;
					}
				}
				TT365View.sendProgressBar2Pro("" + percent);
				// Complete: the file is synced and closed before anything uses it.
				if (pendingDownload.retryCount >= pendingDownload.bytesDone) {
					FileUtil.syncAndClose(pendingDownload.output);
					pendingDownload.output = null;
					// Video download started by id 113. objectFc gets the finished file and plays
					// it, and objectFb may keep a copy in its chat history; both references are
					// cleared whatever happens.
					if (pendingDownload.cancelled) {
						if (TT365.objectFc != null) {
							try {
								TT365.objectFc.videoShowing = false;
								TT365View.sendProgressBar2("Hide");
								TT365View.sendProgressBar1("Hide");
								TT365.objectFc.element.localFile = new File(pendingDownload.file.getAbsolutePath());
								TT365.objectFc.playVideo();
							} catch (Throwable e) {
							}
							TT365.objectFc = null;
						}
						
						if (TT365.objectFb != null) {
						    try {
							    ChatFrame chatFrame = TT365.objectFb;
							    // The file is copied only when the session history quota is 1. The
							    // target is <session id>/chatHis/page<pageIndex>/imgs, under
							    // groupChatDir for chat type 1 and contactChatDir otherwise.
							    if (chatFrame.session.history.quota == 1) {
								    boolean isGroup = false;
								    String name = chatFrame.session.name;
								    if (chatFrame.chatType == 1) {
									    isGroup = true;
									    name = chatFrame.session.ggPid;
								    }	
								    try {
									    short indx = chatFrame.session.history.pageIndex;
									    File dirTemp = isGroup ? 
											    new File(TT365.groupChatDir, chatFrame.session.id + ""):
											    new File(TT365.contactChatDir, chatFrame.session.id + "");
									    File dir = new File(dirTemp, "chatHis");
									    File dir1 = new File(dir, "page" + indx);
									    File imgs = new File(dir1, "imgs");
									    if (!imgs.exists())
										    imgs.mkdirs();
									    String imageId = pendingDownload.file.getName();
									    // The copy is named with the text after the last
									    // underscore, so a file stored as 12_clip.mp4 becomes
									    // clip.mp4. A name with an underscore of its own is cut at
									    // that later one instead.
									    int ui = imageId.lastIndexOf("_");
									    if (ui != -1) {
										    imageId = imageId.substring(ui + 1);
									    }								
									    File page_imgF = new File(imgs, imageId);
									    // A copy already there is deleted and recreated empty,
									    // then copyFile fills it.
									    if (page_imgF.exists())
										    page_imgF.delete();
									    if (!page_imgF.exists())
										    page_imgF.createNewFile();
									    FileUtil.copyFile(pendingDownload.file, page_imgF);
								    } catch (Throwable e) {
									    TT365.mainView.showDialog("保存视频文件失败！原因：" + e.toString(), 0, null);
								    }
							    }
							} catch (Throwable e) {
								e.printStackTrace();
							}
							TT365.objectFb = null;
						}
						// Cleared before continue, so the following bytes are parsed as frames
						// again.
						pendingDownload = null;
						continue;
					}
					
					// Ordinary file download from id 60 with blk 1. The sender is found, or a
					// placeholder PhotoInfo is made; it is marked with mode 0, and its chat frame
					// is told the file arrived. name is the sender and url the file name.
					PhotoInfo photo = SearchPage.findUser(pendingDownload.name);
					if (photo == null) {
						photo = new PhotoInfo();
						photo.name = pendingDownload.name;
					}
					photo.mode = 0;
					SearchPage.setStatus(photo.name, photo.mode);
					ChatFrame chatFrame = ChatManager.getFrameForPeer(photo);
					if (chatFrame != null) {
						// The PhotoInfo takes the chat frame's session id, which also becomes the
						// user id of any op queued below.
						if (photo.photoId != chatFrame.session.id)
							photo.photoId = chatFrame.session.id;
						chatFrame.acceptFile(pendingDownload.name, pendingDownload.url, this);
						// A chat not on screen marks the contact in SearchPage, ContactListPanel
						// and ChatListView, and when uploadState > 0 an op carrying the sz byte
						// from id 60 is queued. A visible chat with inputMode 1 is reset to 0.
						if (!SearchPage.isChatVisible()) {
							SearchPage.setFollowed(photo.name, true);
							ContactListPanel.setContactStarred(photo.name, true);
							ChatListView.setNewMessage(photo.name, true);
							if (photo.uploadState > 0) {
								ContactEntry op = new ContactEntry(ContactEntry.TYPE_USER, pendingDownload.status);
								TreeNode user = new TreeNode();
								user.name = photo.name;
								user.id = photo.photoId;
								user.history = new ChatHistory();
								op.user = user;
								TT365.enqueueOp(op);
							}
						} else {
							if (chatFrame.chatPanel.inputMode == 1)
								chatFrame.chatPanel.inputMode = 0;
						}
					}
					pendingDownload = null;
					TT365.mainView.isReady2();
				}
				// Also reached while the file is unfinished. In that case len equalled bufPos, so
				// bufPos is now 0, the loop ends, and run reads more bytes.
				continue;
			}
			// Frame id. Frames other than the three single-byte controls below are laid out as id,
			// length, sequence number, body.
			byte msgID = recvBuf[0];
			// Answered with a frame of kind 127 that carries no data of its own.
			if (msgID == (byte)128) { //server check connections status
				consumeBytes(1);
				Frame fr = new Frame();
				fr.kind = 127;
				writer.enqueue(fr);
				continue;
			}
			// Ack for one of our frames: the id plus a 2-byte sequence number, so it waits until 3
			// bytes are in. overflowNotified is cleared under the backupQueue lock before
			// acknowledge runs.
			if (msgID == (byte)9) { //received ack from server
				if (bufPos < 3)
					break;
				short seqNo = readShort(1);
				consumeBytes(3);
				synchronized (writer.backupQueue) {
					writer.overflowNotified = false;
				}
				writer.acknowledge(seqNo);
				continue;
			}
			// Answered with kind 9 carrying receivedSeq, the last sequence number accepted from
			// the server.
			if (msgID == (byte)8) {
				consumeBytes(1);
				Frame fr = new Frame();
				fr.kind = 9;
				fr.data = ByteCodec.encodeShort(writer.receivedSeq);
				writer.enqueue(fr);
				continue;
			}
			// Every other frame needs at least the id and a 2-byte length before anything can be
			// read.
			int hdrSize = 3;
			if (hdrSize > bufPos) {
				System.out.println("----???, 1, return, st=1, bpos=" + bufPos);
				break;
			}
			
			// A 2-byte big-endian length follows the id: bytes 0x01 0x2c give 300. The pair 0xff
			// 0xff reads as -1 and is rejected below.
			int msgLength = readShort(1);
			if (msgID == (byte)0x33) { // 4-byte length
				if (bufPos < 5)
					break;
				msgLength = -1;
				if (bufPos >= 5) {
					// Id 0x33 has a 4-byte big-endian length in bytes 1-4 instead: 00 01 00 00
					// gives 65536. The top byte is sign-extended, so its high bit gives a negative
					// length, which is rejected below.
					msgLength = ((int)recvBuf[1] << 24) + 
							(((int)recvBuf[2] & 0xFF) << 16) + 
							(((int)recvBuf[3] & 0xFF) << 8) + 
							((int)recvBuf[4] & 0xFF);
				}
				hdrSize = 5;
			}
			
			// A negative length, or one over 200 KB (204800 bytes), throws. That ends run and the
			// connection rather than waiting for such a frame.
			if (msgLength < 0 || msgLength > 200 * 1024) {
				Log.i("KKK", "----???, 2, throw Exception, msgL=" + msgLength);
				throw new Exception("msgID=" + msgID + ", msgL=" + msgLength);
			}
			// The 2-byte sequence number sits between header and body. So a 300-byte body after a
			// 3-byte header needs 3 + 2 + 300 = 305 buffered bytes before anything is taken.
			if (hdrSize + msgLength + 2 > bufPos) {
				Log.i("KKK", "----???, 3, (st+msgL+2)=" + (hdrSize + msgLength + 2) + ", bpos=" + bufPos);
				break;
			}
			short msgNo = readShort(hdrSize);
			hdrSize += 2;
			byte[] msg = new byte[msgLength];
			System.arraycopy(recvBuf, hdrSize, msg, 0, msg.length);
			// The frame leaves the buffer before dispatch, so handlers that continue, return or
			// throw never see it again.
			consumeBytes(hdrSize + msgLength);
			
			// Each complete frame resets the writer's retry count, under TT365.childLock.
			synchronized (TT365.childLock) {
				if (writer.retryCount > 0)
					writer.retryCount = 0;
			}
			// Repeats are dropped without an ack: any number at or below receivedSeq is ignored,
			// except 1, which always passes. The comparison is on signed shorts, so after 32767
			// the next number, -32768, counts as below it.
			if (msgNo != 1 && msgNo <= writer.receivedSeq) {
				Log.i("KKK", "??? 5, continue, <=, msgNo=" + msgNo +", recvMsgno=" + writer.receivedSeq);
				continue;
			}
			// Each frame that passes is acknowledged with kind 9 and its own number. The only
			// frame not acked is a 1 arriving while receivedSeq is already 1.
			if (writer.receivedSeq != msgNo) {
				Frame sndFr = new Frame();
				sndFr.kind = 9;
				sndFr.data = ByteCodec.encodeShort(msgNo);
				writer.enqueue(sndFr);
			}
			writer.receivedSeq = msgNo;
			// Dispatch on the frame id. Each branch parses msg, which is the body without header
			// or sequence number.
			if (msgID == 38) {
				handleFileBatch(msg, msgNo);
			} else if (msgID == 122) {
				// ppp[0] receives the byte length of each decoded length-prefixed string, and p is
				// advanced by it. The same pattern runs through every handler below.
				int[] ppp = new int[1];
				int p = 0;
				short id = ByteCodec.decodeShort(msg, p);
				p += 2;
				// why is passed on as the message's new state. who 0x02 means a further string
				// follows, which is read and not used.
				byte why = msg[p++];
				byte who = msg[p++];
				String name = ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
				p += ppp[0];
				if (who == 0x02) {
					ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
				}
				// A user not known to SearchPage gets a temporary PhotoInfo holding just the name,
				// so getFrameForPeer still receives one. Mode 0 is set and published in both
				// cases.
				PhotoInfo photo = SearchPage.findUser(name);
				if (photo == null) {
					photo = new PhotoInfo();
					photo.name = name;
				}
				photo.mode = 0;
				SearchPage.setStatus(photo.name, photo.mode);
				ChatFrame chatFrame = ChatManager.getFrameForPeer(photo);
				if (chatFrame != null) {
					// The view is invalidated only when updateMessageState reports a change and
					// the frame is ready. Contacts with priority 1 get id and why appended to
					// their saved history either way.
					if (chatFrame.leftPanel.updateMessageState(id, why) && chatFrame.isReady())
						chatFrame.leftPanel.invalidateView();
					if (photo.priority == 1)
					    ChatHistory.appendSayNo(chatFrame.session.name, chatFrame.session.id, chatFrame.session.history, id, why);
				}
			} else if (msgID == 76) {
			    try {
				    int[] ppp = new int[1];
				    int p = 0;
				    // id 76: a name and one byte, which becomes the chat panel's inputMode. The
				    // panel redraws at once only when the frame is ready, and any parse failure is
				    // swallowed so it cannot end the connection.
				    String name = ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
				    p += ppp[0];
				    byte textIndex = msg[p++];
		
					PhotoInfo photo = SearchPage.findUser(name);
					if (photo == null) {
						photo = new PhotoInfo();
						photo.name = name;
					}
					photo.mode = 0;
					SearchPage.setStatus(photo.name, photo.mode);
					ChatFrame chatFrame = ChatManager.getFrameForPeer(photo);
					if (chatFrame != null) {
						if (photo.photoId != chatFrame.session.id)
							photo.photoId = chatFrame.session.id;
						chatFrame.chatPanel.inputMode = textIndex;
						if (chatFrame.isReady())
						    chatFrame.chatPanel.drawToSurface();
					}
			    } catch (Throwable e) {
				}
			} else if (msgID == 3) {
				// id 3, the login reply: stores the title from the body, resets clickState, sets a
				// 3-minute read timeout on writer.socket, and clears relayLoggedOut.
				TT365.currentTitle = ByteCodec.decodeUtf8Prefixed(msg, 0, new int[1]);
				TT365.clickState = 0;
				writer.socket.setSoTimeout(3 * 60 * 1000);
				ChatManager.relayLoggedOut = false;
			} else if (msgID == 72) {
			    handleContactList(msg);
			} else if (msgID == 20) {
			    handleKeyValues(msg);	
			} else if (msgID == 58) {
				int[] ppp = new int[1];
				int p = 0;
				// id 58, a user's status: name, state byte and a mark string. Only users
				// SearchPage already knows are updated, and the main view is refreshed when view
				// index 1 is current.
				String name = ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
				p += ppp[0];
				byte state = msg[p++];
				String mark = ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
				if (state >= 0 && state < ChatManager.statusNames.length - 2 && (mark == null || mark.length() <= 0)) {
					String[] names = ChatManager.statusNames;
				}
				PhotoInfo photo = SearchPage.findUser(name);
				if (photo != null) {
					photo.mode = state;
					SearchPage.setStatus(name, photo.mode);
					if (TT365View.currentIndex == 1)
						TT365.mainView.isReady2();
				}
			} else if (msgID == 103) {
				handleImageAck(msg, msgNo);	
			} else if (msgID == 7) {
				// id 7: the named entry is marked failed.
				String name = ByteCodec.decodeUtf8Prefixed(msg, 0, new int[1]);
				TT365.markEntryFailed(name);
			} else if (msgID == 48) {
				int[] ppp = new int[1];
				int p = 0;
				// id 48, a peer asks for an emoticon file: fileID, a buy byte, and the asker. The
				// answer, sent as kind 0x31 through the relay, holds the asker, a flag, our name,
				// buy and fileID.
				String fileID = ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
				p += ppp[0];
				byte buy = msg[p++];
				String from = ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
				// childFile keeps the id inside biaoqsDir. An id such as ../x throws IOException,
				// which leaves processBuffer and ends run.
				File file = childFile(TT365.biaoqsDir, fileID);
				byte[] to_name = ByteCodec.encodeUtf8Prefixed(from);
				byte[] me_name = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
				byte[] fileTag = ByteCodec.encodeUtf8Prefixed(fileID);
				if (!file.exists()) {
					// Without the file the layout is: prefixed asker, flag byte, prefixed own
					// name, buy byte, prefixed id. That is two single bytes plus three strings.
					int n = to_name.length + 1 + 1 + me_name.length + fileTag.length;
					byte[] msg2 = new byte[n];
					int p2 = 0;
					System.arraycopy(to_name, 0, msg2, p2, to_name.length);
					p2 += to_name.length;
					msg2[p2++] = 0; //have no biaoqing
					System.arraycopy(me_name, 0, msg2, p2, me_name.length);
					p2 += me_name.length;
					msg2[p2++] = buy;
					System.arraycopy(fileTag, 0, msg2, p2, fileTag.length);
					Frame fr = new Frame();
					fr.kind = (byte) 0x31;
					fr.data = msg2;
					ChatManager.sendRelayMessage(fr);
				} else {
					long lastModified = file.lastModified();
					int n = (int)file.length();
					FileInputStream fis1 = null;
					// With the file, 8 bytes of lastModified, 4 of length and the n file bytes
					// follow the id, so a 2000-byte file adds 2012 bytes.
					int n1 = to_name.length + 1 + 8 + 4 + 1 + me_name.length + fileTag.length + n;
					byte[] msg2 = new byte[n1];
					int p2 = 0;
					System.arraycopy(to_name, 0, msg2, p2, to_name.length);
					p2 += to_name.length;
					msg2[p2++] = 1; //have biaoqing
					System.arraycopy(me_name, 0, msg2, p2, me_name.length);
					p2 += me_name.length;
					msg2[p2++] = buy;
					System.arraycopy(fileTag, 0, msg2, p2, fileTag.length);
					p2 += fileTag.length;
					byte[] bas1 = ByteCodec.encodeLong(lastModified);
					byte[] bas2 = ByteCodec.encodeInt(n);
					System.arraycopy(bas1, 0, msg2, p2, bas1.length);
					p2 += bas1.length;
					System.arraycopy(bas2, 0, msg2, p2, bas2.length);
					p2 += bas2.length;
					try {
						fis1 = new FileInputStream(file);
						// readFully either fills all n bytes or throws, for example when the file
						// holds fewer bytes than the length taken above.
						new DataInputStream(fis1).readFully(msg2, p2, n);
					} catch (Throwable th) {
						msg2[to_name.length] = 0; // not read: answered as not there, never as zeros
					}
					FileUtil.closeQuietly(fis1);
					Frame fr = new Frame();
					fr.kind = (byte) 0x31;
					fr.data = msg2;
					ChatManager.sendRelayMessage(fr);
				}
			} else if (msgID == 49) {
				int p = 0;
				// id 49, the answer to our emoticon request: has, sender, buy, fileID. For has 1
				// these are followed by an 8-byte lastModified, a 4-byte length and the file
				// bytes; -1 and 0 only call acceptFile on the frame.
				byte has = msg[p++];
				int[] ppp = new int[1];
				String from = ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
				p += ppp[0];
				byte buy = msg[p++];
				String fileID = ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
				p += ppp[0];
				PhotoInfo photo = SearchPage.findUser(from);
				if (photo == null) {
					photo = new PhotoInfo();
					photo.name = from;
				}
				photo.mode = 0;
				SearchPage.setStatus(photo.name, photo.mode);
				ChatFrame chatFrame = ChatManager.getFrameForPeer(photo);
				if (chatFrame != null) {
					if (photo.photoId != chatFrame.session.id)
						photo.photoId = chatFrame.session.id;
				}
				if (has == -1 || has == 0) {
					if (chatFrame != null)
						chatFrame.acceptFile(from, this);
				} else if (has == 1) {
					long lastModified = ByteCodec.decodeLong(msg, p);
					p += 8;
					int n = ByteCodec.decodeInt(msg, p);
					p += 4;
					// Emoticons are cached per sender under dirTemp/<photoId>: the file at
					// <fileID> and its tag at <fileID>_/etag. Both paths except the fixed etag
					// name pass through childFile.
					File dir = new File(TT365.dirTemp, photo.photoId + "");
					if (!dir.exists())
						dir.mkdirs();
					File f = childFile(dir, fileID);
					if (f.exists())
						f.delete();
					// Both files are recreated empty first. The etag is written only after the
					// data write succeeded, so a failed write leaves an etag under 12 bytes, which
					// handleFileBatch counts as missing.
					f.createNewFile();
					File dir1 = childFile(dir, fileID + "_");
					if (!dir1.exists())
						dir1.mkdir();
					File f1 = new File(dir1, "etag");
					if (f1.exists())
						f1.delete();
					f1.createNewFile();
					FileOutputStream timeFOS = null;
					boolean written = false;
					try {
						timeFOS = new FileOutputStream(f);
						// Everything in the body after the 12 tag bytes is the file content.
						timeFOS.write(msg, p, msg.length - p);
						timeFOS.flush();
						written = true;
					} catch (Throwable th) {
					}
					FileUtil.syncAndClose(timeFOS);
					timeFOS = null;
					if (written) {
						try {
							timeFOS = new FileOutputStream(f1);
							byte[] b1 = ByteCodec.encodeLong(lastModified);
							byte[] b2 = ByteCodec.encodeInt(n);
							timeFOS.write(b1);
							timeFOS.write(b2);
							timeFOS.flush();
						} catch (Throwable th) {
						}
						FileUtil.syncAndClose(timeFOS);
					}
					if (chatFrame != null)
						chatFrame.acceptFile(from, fileID, this);
				}
				// Not on screen: the sender is marked in the three lists and, with uploadState >
				// 0, an op with the buy byte is queued. On screen, inputMode 1 resets to 0.
				if (!SearchPage.isChatVisible()) {
					SearchPage.setFollowed(photo.name, true);
					ContactListPanel.setContactStarred(photo.name, true);
					ChatListView.setNewMessage(photo.name, true);
					if (photo.uploadState > 0) {
						ContactEntry op = new ContactEntry(ContactEntry.TYPE_USER, buy);
						TreeNode user = new TreeNode();
						user.name = photo.name;
						user.id = photo.photoId;
						user.history = new ChatHistory();
						op.user = user;
						TT365.enqueueOp(op);
					}		
				} else if (chatFrame != null && chatFrame.chatPanel.inputMode == 1) {
					chatFrame.chatPanel.inputMode = 0;
				}
				TT365.mainView.isReady2();
			} else if (msgID == 60) {
				// id 60, a file from a peer: blk, sender, sz, file name, a skipped string, and a
				// 4-byte size. blk 1 opens the file in the folder getFolder picks for sz and sets
				// pendingDownload, so the next fileSize bytes of the stream are the file. blk -1
				// or 0 only calls acceptFile.
				int p = 0;
				byte blk = msg[p++];
				int[] ppp = new int[1];
				String from = ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
				p += ppp[0];
				byte sz = msg[p++];
				String fileName = ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
				p += ppp[0];
				ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
				p += ppp[0];
				int fileSize = ByteCodec.decodeInt(msg, p);
				
				PhotoInfo photo = SearchPage.findUser(from);
				if (photo == null) {
					photo = new PhotoInfo();
					photo.name = from;
				}
				photo.mode = 0;
				SearchPage.setStatus(photo.name, photo.mode);
				ChatFrame chatFrame = ChatManager.getFrameForPeer(photo);
				if (chatFrame != null) {
					if (photo.photoId != chatFrame.session.id)
						photo.photoId = chatFrame.session.id;
				}
				if (blk == -1 || blk == 0) {
					if (chatFrame != null)
						chatFrame.acceptFile(from, this);
				} else if (blk == 1) {
					TreeNode user = new TreeNode();
					user.name = photo.name;
					user.id = photo.photoId;
					File dir = TT365.getFolder(sz, "", "", user, true);
					File file = childFile(dir, fileName);
					if (file.exists())
						file.delete();
					// An existing file of that name is replaced; childFile keeps the name inside
					// the folder.
					file.createNewFile();
					DownloadEntry dtt = new DownloadEntry();
					dtt.name = from;
					dtt.url = fileName;
					dtt.bytesDone = fileSize;
					dtt.status = sz;
					dtt.file = file;
					dtt.output = new FileOutputStream(file);
					dtt.retryCount = 0;
					pendingDownload = dtt;
				}
				if (!SearchPage.isChatVisible()) {
					SearchPage.setFollowed(photo.name, true);
					ContactListPanel.setContactStarred(photo.name, true);
					ChatListView.setNewMessage(photo.name, true);
					if (photo.uploadState > 0) {
						ContactEntry op = new ContactEntry(ContactEntry.TYPE_USER, sz);
						TreeNode user = new TreeNode();
						user.name = photo.name;
						user.id = photo.photoId;
						user.history = new ChatHistory();
						op.user = user;
						TT365.enqueueOp(op);
					}		
				} else if (chatFrame != null && chatFrame.chatPanel.inputMode == 1) {
					chatFrame.chatPanel.inputMode = 0;
				}
				TT365.mainView.isReady2();
			} else if (msgID == 113) {
				// id 113, the start of a video download. A first byte other than 1 hides both
				// progress bars, clears videoShowing, and drops objectFb and objectFc.
				if (msg[0] != 1) {				
				    if (TT365.objectFc != null) {
					    TT365.objectFc.videoShowing = false;
					}
				    TT365View.sendProgressBar2("Hide");
					TT365View.sendProgressBar1("Hide");
					TT365.objectFb = null;
				    TT365.objectFc = null; 
				    continue;
				}	
					
				int[] ppp = new int[1];
				int p = 1;
				// After the flag come an 8-byte size, a name, an 8-byte sess and the file name.
				// The file goes to dataDir/<sess>_<fileName>, timeFn drives the progress bar, and
				// cancelled routes completion to the video branch at the top of processBuffer.
				long fileSize = ByteCodec.decodeLong(msg, p);
				p += 8;				
				String myName = ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
				p += ppp[0];
				long sess = ByteCodec.decodeLong(msg, p);
				p += 8;
				String fileName = ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
				TT365.timeFn = fileSize;
				DownloadEntry dtt = new DownloadEntry();
				dtt.cancelled = true;
				dtt.name = myName;
				dtt.size = sess;
				dtt.url = fileName;
				dtt.bytesDone = fileSize;
				dtt.status = 0;
				File f = childFile(TT365.dataDir, sess + "_" + fileName);
				if (f.exists())
					f.delete();
				f.createNewFile();
				dtt.file = f;
				dtt.output = new FileOutputStream(f);
				dtt.retryCount = 0;
				pendingDownload = dtt;
			} else if (msgID == 65) {
				// ids 65 and 64 share handleFileTransfer, which tells them apart by msgID only
				// when creating a new panel.
				handleFileTransfer(msgID, msg);
			} else if (msgID == 64) {
				handleFileTransfer(msgID, msg);
			} else if (msgID == 68) {
				// id 68, progress: name, 8-byte fileTag, 8-byte byte count. The panel with that
				// tag in the sender's frame gets bytesDone and repaints when the frame is ready.
				int[] ppp = new int[1];
				String name = ByteCodec.decodeUtf8Prefixed(msg, 0, ppp);
				int p = ppp[0];
				long fileTag = ByteCodec.decodeLong(msg, p);
				long transferred = ByteCodec.decodeLong(msg, p + 8);
				PhotoInfo photo = SearchPage.findUser(name);
				if (photo == null) {
					photo = new PhotoInfo();
					photo.name = name;
				}
				photo.mode = 0;
				SearchPage.setStatus(photo.name, photo.mode);
				ChatFrame chatFrame = ChatManager.getFrameForPeer(photo);
				if (chatFrame != null) {
					if (photo.photoId != chatFrame.session.id)
						photo.photoId = chatFrame.session.id;
					FileTransferPanel mec = chatFrame.findMessage(fileTag);
					if (mec != null) {
						mec.bytesDone = transferred;
						if (chatFrame.isReady())
							mec.paintToSurface();
					}
				}
			} else if (msgID == 69) {
				int[] ppp = new int[1];
				String name = ByteCodec.decodeUtf8Prefixed(msg, 0, ppp);
				int p = ppp[0];
				long fileTag = ByteCodec.decodeLong(msg, p);
				// Here the count is read 16 bytes after fileTag, stepping over another 8-byte
				// field.
				long transferred = ByteCodec.decodeLong(msg, p + 8 + 8);
				PhotoInfo photo = SearchPage.findUser(name);
				if (photo == null) {
					photo = new PhotoInfo();
					photo.name = name;
				}
				photo.mode = 0;
				SearchPage.setStatus(photo.name, photo.mode);
				ChatListView.addContact(photo);
				ChatFrame chatFrame = ChatManager.getFrameForPeer(photo);
				if (chatFrame != null) {
					if (photo.photoId != chatFrame.session.id)
						photo.photoId = chatFrame.session.id;
					FileTransferPanel mec = chatFrame.findMessage(fileTag);
					if (mec != null) {
						// When name is the panel's selfId, totalBytes becomes twice fileSize and
						// the download starts from the reported offset. continue then moves to the
						// next frame.
						if (name.equals(mec.selfId)) {
							mec.totalBytes = 2L * mec.fileSize; mec.startDownload(transferred);
							continue;
						}
						if (name.equals(mec.peerId)) {
							// When name is the panel's peerId, the transfer is set to state 6 and
							// inputMode 1 falls back to 0. The panel repaints when the frame is
							// ready, and restoreTask runs.
							mec.state = 6;
							if (chatFrame.chatPanel.inputMode == 1)
								chatFrame.chatPanel.inputMode = 0;
							if (chatFrame.isReady()) {
								mec.paintToSurface();
								if (chatFrame.chatPanel.inputMode == 1)
									chatFrame.chatPanel.drawToSurface();
							}
							mec.restoreTask();
						}
					}
				}
			} else if (msgID == 125) {
				handleFileMessage(msg);
			} else if (msgID == 5) {
				// id 5 stops and clears the relay connection. The notice dialog appears only if
				// closed was still false, so not after an id 123 logout.
				boolean kicked = !closed;
				try {
					if (ChatManager.relayThread != null) {
						ChatManager.relayThread.stopped = true;
						ChatManager.relayThread.closeConnection();
						ChatManager.relayThread = null;
					}
				} catch (Throwable e) {
				}
				if (kicked)
					TT365.mainView.showDialog("\"附近\"断线！你已从另外一个客户端登录了。", 0, null);
			} else if (msgID == 123) {
				// id 123, logout from the server: relayLoggedOut and closed are set, so run stops
				// once this buffer is processed. The relay connection is stopped, any thread
				// waiting on it is woken by notify, and the reference is cleared.
				ChatManager.relayLoggedOut = true;
				closed = true;
				if (ChatManager.relayThread != null) {
					ChatManager.relayThread.stopped = true;
					ChatManager.relayThread.closeConnection();
					ServerConnection conn = ChatManager.relayThread;
					try {
						synchronized (conn) {
							conn.notify();
						}
					} catch (Throwable e) {
					}
					TT365.clickState = 0;
					ChatManager.relayThread = null;
				}
			} else if (msgID == 111) {
				try {
					int[] ppp = new int[1];
					// id 111: deletes the user given by a name and the 8-byte value after it.
					// Errors are printed and skipped.
					SearchPage.deleteUser(ByteCodec.decodeUtf8Prefixed(msg, 0, ppp), ByteCodec.decodeLong(msg, ppp[0]));
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else {
				Log.i("KKK", "----What is this? msgID=" + msgID);
			}
		}
	}

	/**
	 * Handles ids 64 and 65 by the first byte, why. Values 2, 3, 4 and 6 or more update the state
	 * of an existing panel found by fileTag. Values 0, 1, 5 or negative carry a full description,
	 * from which why 0, why 1 with status 0, and why 5 build a new panel.
	 */
	private static void handleFileTransfer(byte msgID, byte[] msg) {
		byte why = msg[0];
		if (why >= 2 && why != 5) {
			int[] ppp = new int[1];
			String from = ByteCodec.decodeUtf8Prefixed(msg, 1, ppp);
			// The +1 accounts for the why byte in front of the name.
			int p = ppp[0] + 1;
			long fileTag = ByteCodec.decodeLong(msg, p);
			long sess = ByteCodec.decodeLong(msg, p + 8);
			PhotoInfo photo = SearchPage.findUser(from);
			if (photo == null) {
				photo = new PhotoInfo();
				photo.name = from;
				// A new PhotoInfo takes sess as its id here; a known user keeps its own.
				photo.photoId = sess;
			}
			photo.mode = 0;
			SearchPage.setStatus(photo.name, photo.mode);
			ChatFrame chatFrame = ChatManager.getFrameForPeer(photo);
			if (chatFrame != null) {
				FileTransferPanel mec = chatFrame.findMessage(fileTag);
				// A tag with no matching panel in the frame ends handling silently.
				if (mec == null)
					return;
				mec.state = why;
				// A frame that is not ready marks the contact as having news and may queue an op.
				// A ready one resets inputMode 1 to 0.
				if (!chatFrame.isReady()) {
					SearchPage.setFollowed(photo.name, true);
					ContactListPanel.setContactStarred(photo.name, true);
					ChatListView.setNewMessage(photo.name, true);
					if (photo.uploadState > 0) {
						ContactEntry op = new ContactEntry(ContactEntry.TYPE_USER, 0);
						TreeNode user = new TreeNode();
						user.name = photo.name;
						user.id = sess;
						user.history = new ChatHistory();
						op.user = user;
						TT365.enqueueOp(op);
					}
				} else if (chatFrame.chatPanel.inputMode == 1) {
					chatFrame.chatPanel.inputMode = 0;
				}
				// States 2, 3, 4 and 6 run restoreTask. In the background a notification is shown
				// for panels whose role is not 1.
				if (why == 2 || why == 3 || why == 4 || why == 6)
					mec.restoreTask();
				if (TT365.bkgRunning && mec.role != 1)
					TT365.showNotification("[附近]" + from, from, "发送文件...");
				TT365.mainView.isReady2();
			}
		} else {
			byte status = msg[1];
			int[] ppp = new int[1];
			// Fixed offsets: why at 0, status at 1, time at 2, fileTag at 10, fileSize at 18. The
			// file name starts at 26, followed by the sender and an 8-byte sess.
			long sentTime = ByteCodec.decodeLong(msg, 2);
			long fileTag = ByteCodec.decodeLong(msg, 10);
			long fileSize = ByteCodec.decodeLong(msg, 18);
			String fileName = ByteCodec.decodeUtf8Prefixed(msg, 26, ppp);
			int p = ppp[0] + 26;
			String from = ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
			p += ppp[0];
			long sess = ByteCodec.decodeLong(msg, p);
			p += 8;
			PhotoInfo photo = SearchPage.findUser(from);
			if (photo == null) {
				photo = new PhotoInfo();
				photo.name = from;
				photo.photoId = sess;
			}
			photo.mode = 0;
			SearchPage.setStatus(photo.name, photo.mode);
			ChatListView.addContact(photo);
			ChatFrame chatFrame = ChatManager.getFrameForPeer(photo);
			if (chatFrame != null) {
				// Taken before anything is inserted, so the view follows new content only if it
				// was already at the end.
				boolean atEnd = chatFrame.leftPanel.isAtBottom();
				FileTransferPanel mec = null;
				//cache this message
				ChatFrame.cacheBytes(fileTag, msg);
				// why 1 with status 1 restarts sending on the existing panel. Any other value
				// outside why 0, why 1 with status 0, and why 5 is only logged.
				if (why != 0 && (why != 1 || status != 0) && why != 5) {
					if (why == 1 && status == 1) {
						FileTransferPanel existing = chatFrame.findMessage(fileTag);
						if (existing != null) {
							existing.startSending(1);
							existing.state = why;
							if (chatFrame.isReady())
								existing.paintToSurface();
						}
					} else {
						Log.i("KKK", "???, else");
					}
				} else {
					// For id 65 the panel is filled from the FileInfo ChatManager holds for
					// fileTag; without one, the frame is dropped. For id 64 an incoming panel is
					// built from the frame itself, with a resume offset read after sess when why
					// is 5.
					if (msgID == 65) {
						FileInfo mfi = ChatManager.takePendingFile(fileTag);
						if (mfi == null) {
							System.out.println("???, tosendF==null");
							return;
						}
						mec = new FileTransferPanel(1, chatFrame.leftPanel, 0);
						mec.fileId = mfi.length;
						mec.file = mfi.file;
						mec.fileName = mfi.file.getName();
						mec.fileSize = mfi.file.length();
						mec.totalBytes = mec.fileSize;
						mec.selfId = TT365.currentName;
						mec.peerId = from;
						mec.state = why;
					} else {
						mec = new FileTransferPanel(2, chatFrame.leftPanel, 0);
						mec.fileId = fileTag;
						mec.fileName = fileName;
						mec.fileSize = fileSize;
						mec.totalBytes = mec.fileSize;
						mec.selfId = from;
						mec.peerId = TT365.currentName;
						mec.state = why;
						if (why == 5)
							mec.resumePosition = ByteCodec.decodeLong(msg, p);
					}
					chatFrame.addTransfer(mec);
					
					// Header line above the panel: the time in one colour, then a name in another,
					// ours when role is 1 and the sender's otherwise. Both use the size chosen by
					// the current size index.
					int ptNdx = ChatLayout.getSizeIndex();
					int ptSize = ChatLayout.textSizes[ptNdx];
					TextStyle txt = new TextStyle(ChatLayout.textSize);
					txt.foreColor = new ArgbColor(0x80, 0x40, 0x00);
					txt.fontSize = ptSize;
					FontTable.clampFont(txt);
					TextInputMessage h2 = new TextInputMessage(chatFrame.leftPanel, -1, 1, 2);
					TextInputMessage.appendText(h2, 
						TT365.formatTime(sentTime, false) + "  ", txt);
					h2.lastTime = sentTime;
					TextStyle stn = new TextStyle(ChatLayout.textSize);
					stn.foreColor = new ArgbColor(0x80, 0x00, 0x00);
					stn.fontSize = ptSize;
					FontTable.clampFont(stn);
					if (mec.role == 1) {
						TextInputMessage.appendText(h2, TT365.currentName + ": ", stn);
						h2.startTime = TT365.currentUser.id;
						h2.text = TT365.currentName;
					} else {
						TextInputMessage.appendText(h2, from + ": ", stn);
						h2.startTime = sess;
						h2.text = from;
					}
					// Elements are inserted in order: header, transfer panel, then a PlainMessage
					// ending the message.
					chatFrame.leftPanel.insertElement(h2, false);
					mec.bounds = mec.layout(ChatFrame.voiceState);

					chatFrame.leftPanel.insertElement(mec, false);
					//end of chat message
					PlainMessage h3 = new PlainMessage();
					chatFrame.leftPanel.insertElement(h3, false);
					// totalBytes is the progress total. It is fileSize for id 65 with why 1 and
					// status 0 (send button shown) and for why 5, and twice fileSize in all other
					// cases.
					if (why == 1 && status == 0) {
						if (msgID == 65) {
							mec.sendButton.visible = true;
						} else {
							mec.totalBytes = 2L * mec.fileSize;
						}										            
					} else if (why == 5) {
					    mec.resendPending = true;
					    mec.totalBytes = mec.fileSize; 
					} else {
						mec.totalBytes = 2L * mec.fileSize;
					}
					if (atEnd)
						chatFrame.leftPanel.scrollDirty = true;
					if (chatFrame.isReady())
						chatFrame.leftPanel.invalidateView();
				}
				// Same news marking as in the status branch. The notification needs a panel built
				// here, so a why 1 with status 1 restart shows none.
				if (!chatFrame.isReady()) {
					SearchPage.setFollowed(photo.name, true);
					ContactListPanel.setContactStarred(photo.name, true);
					ChatListView.setNewMessage(photo.name, true);
					if (photo.uploadState > 0) {
						ContactEntry op = new ContactEntry(ContactEntry.TYPE_USER, 0);
						TreeNode user = new TreeNode();
						user.name = photo.name;
						user.id = photo.photoId;
						user.history = new ChatHistory();
						op.user = user;
						TT365.enqueueOp(op);
					}
				} else if (chatFrame.chatPanel.inputMode == 1) {
					chatFrame.chatPanel.inputMode = 0;
				}
				if (TT365.bkgRunning && mec != null && mec.role != 1)
					TT365.showNotification("[附近]" + from,
							from, "发送文件...");
				TT365.mainView.isReady2();
			}
		}
	}

	/**
	 * Reads whatever arrives into recvBuf after bufPos, then lets processBuffer take the complete
	 * frames, until closed or an error. Every exit falls through to the cleanup below.
	 */
	@Override
	public final void run() {
		try {
			while (!closed) {
				int len = recvBuf.length - bufPos;
				if (len <= 0) {
					// A full buffer grows by 20 KB while it is 20 KB or less, and by 50 KB above
					// that: 10 KB, then 30 KB, then 80 KB. At 500 KB it throws instead, ending the
					// connection.
					if (recvBuf.length >= 500 * 1024) {
						throw new IOException("buff full" + ", bpos=" + bufPos +
								", recvBuf.length=" + recvBuf.length);
					}
					byte[] tmp = null;
					if (recvBuf.length > 20 * 1024)
						tmp = new byte[recvBuf.length + 50 * 1024];
					else tmp = new byte[recvBuf.length + 20 * 1024];
					System.arraycopy(recvBuf, 0, tmp, 0, recvBuf.length);
					recvBuf = tmp;
					len = recvBuf.length - bufPos;
				}
				
				while (!closed) {
					// read blocks until data arrives. A return of 0 retries, and -1 means the
					// server closed the stream.
					int read = input.read(recvBuf, bufPos, len);
					if (read < 0) {
						throw new EOFException("socket close!");
					}
					if (read > 0) bufPos += read;
					if (read > 0) break;
				}
				
				processBuffer();
				// Once everything is consumed, the buffer goes back to 5 KB, below the 10 KB that
				// consumeBytes uses.
				if (bufPos == 0 && recvBuf.length > 5 * 1024)
					recvBuf = new byte[5 * 1024];
			}
		} catch (Throwable ex) {
			System.out.println("NearByPL, ex1=" + ex.toString());
			ex.printStackTrace();
		}
		// A download cut off mid-file is closed and its partial file deleted, whichever way the
		// loop ended.
		if (pendingDownload != null) {
			try {
				FileUtil.syncAndClose(pendingDownload.output);
				pendingDownload.output = null;
				pendingDownload.file.delete();
			} catch (Throwable th) {
			}
			pendingDownload = null;
		}
		synchronized (this) {
			if (!closed)
				closed = true;
		}
		try {
			// writer.stopped means the close was asked for, so the connection is closed and the
			// relay reference cleared. Otherwise state 6 records a passive disconnect, and notify
			// wakes the thread waiting on writer.
			if (writer.stopped) {
				writer.closeConnection();
				TT365.clickState = 0;
				ChatManager.relayThread = null;
			} else {
				synchronized (TT365.childLock) {
					writer.state = 6; //connection disconnected passively
				}
				synchronized (writer) {
					writer.notify();
				}
			}
		} catch (Throwable th) {
		}
	}
	
	/**
	 * Drops stPos bytes from the front by shifting the rest down. A count of 0 or below, or over
	 * the array length, does nothing, and more than bufPos throws. With bufPos 305 and stPos 305
	 * the buffer ends empty.
	 */
	private void consumeBytes(int stPos) throws Exception {
		if (stPos <= 0 || stPos > recvBuf.length) return;
		if (bufPos < stPos) { //this should not occur!
			throw new Exception("bpos<st");
		}
		bufPos -= stPos;
		System.arraycopy(recvBuf, stPos, recvBuf, 0, bufPos);
		// An emptied buffer larger than 10 KB is replaced by a fresh 10 KB array.
		if (bufPos == 0 && recvBuf.length > 10 * 1024)
			recvBuf = new byte[10 * 1024];
	}
	
	/**
	 * Reads a signed big-endian short at p: 0x01 0x2c gives 300 and 0xff 0xfe gives -2. With fewer
	 * than two bytes buffered it returns -1, the same value as bytes 0xff 0xff.
	 */
	private short readShort(int p) {
		if (bufPos < p + 2) return -1;
		return (short)
			(((int)recvBuf[p + 0] << 8) + 
			((int)recvBuf[p + 1] & 0x000000FF));
	}
	
	/**
	 * Resolves name under dir and checks that the canonical path still lies inside dir's canonical
	 * path; ../x or a symlink leading out of dir throws IOException. The separator is appended
	 * first, so a sibling folder named a2 does not pass as inside a.
	 */
	private static File childFile(File dir, String name) throws IOException {
		File f = new File(dir, name);
		String base = dir.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!f.getCanonicalPath().startsWith(prefix))
			throw new IOException("invalid file name: " + name);
		return f;
	}
	
	/**
	 * Checks which emoticons and images of a batch message are still missing;
	 * requests them or shows the batch right away.
	 */
	private void handleFileBatch(byte[] msg, short seqNo) throws ImageException {
		// Body: sender, textIndex, an 8-byte field, element count im, two skipped bytes, the
		// elements, then an 8-byte blk.
		int[] ppp = new int[1];
		int p = 0;
		String name = ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
		p += ppp[0];
		byte textIndex = msg[p];
		p += 1 + 8;
		short im = ByteCodec.decodeShort(msg, p);
		p += 2;
		p += 2;
		// Each element is a 2-byte length and that many bytes; its first byte is its kind.
		byte[][] eliz = new byte[im][];
		for (int i = 0; i < im; i++) {
			short mmm = ByteCodec.decodeShort(msg, p);
			p += 2;
			eliz[i] = new byte[mmm];
			System.arraycopy(msg, p, eliz[i], 0, mmm);
			p += mmm;
		}
		long blk = ByteCodec.decodeLong(msg, p);

		// blk becomes the id of a new PhotoInfo and names the dirTemp folder that emoticons are
		// cached in.
		PhotoInfo photo = SearchPage.findUser(name);
		if (photo == null) {
			photo = new PhotoInfo();
			photo.name = name;
			photo.photoId = blk;
		}
		photo.mode = 0;
		SearchPage.setStatus(photo.name, photo.mode);
		ChatListView.addContact(photo);
		ChatFrame chatFrame = ChatManager.getFrameForPeer(photo);
		if (chatFrame != null) {
			chatFrame.chatPanel.inputMode = 0;
			Packet packet = null;
			boolean pending = false;
			for (int i = 0; i < im; i++) {
				byte[] eli = eliz[i];
				byte kind = eli[0];
				// Profile and command elements need nothing fetched. Emoticons are checked against
				// the cache, while image and video elements count as missing whenever their length
				// is above 0; images also need flags above 0.
				if (kind != MessageBlock.TYPE_PROFILE && kind != MessageBlock.TYPE_COMMAND) {
					if (kind == MessageBlock.TYPE_FILE_ELEMENT) {
						// Emoticon element: a string at 3 is skipped, then come emoticonId, an
						// 8-byte lastModified and a 4-byte length.
						ByteCodec.decodeUtf8Prefixed(eli, 3, ppp);
						int q = ppp[0] + 3;
						String emoticonId = ByteCodec.decodeUtf8Prefixed(eli, q, ppp);
						q += ppp[0];
						long lastModified = ByteCodec.decodeLong(eli, q);
						int fileLength = ByteCodec.decodeInt(eli, q + 8);
						File dir = new File(TT365.dirTemp, blk + "");
						// the cached emoticon is valid if its etag matches
						boolean missing;
						// Counted as cached only if dirTemp/<blk>/<emoticonId> exists and
						// <emoticonId>_/etag has at least 12 bytes whose lastModified and length
						// equal the element's. Every other case, including a read error, counts as
						// missing.
						if (dir.exists() && dir.isDirectory()) {
							if (!new File(dir, emoticonId).exists()) {
								missing = true;
							} else {
								File tagDir = new File(dir, emoticonId + "_");
								if (tagDir.exists() && tagDir.isDirectory()) {
									File etag = new File(tagDir, "etag");
									if (etag.exists() && etag.isFile() && etag.length() >= 12L) {
										missing = true;
										FileInputStream fis = null;
										try {
											fis = new FileInputStream(etag);
											byte[] tag = new byte[12];
											fis.read(tag);
											long tagModified = ByteCodec.decodeLong(tag, 0);
											int tagLength = ByteCodec.decodeInt(tag, 8);
											if (tagModified == lastModified && tagLength == fileLength)
												missing = false;
										} catch (Throwable e) {
										}
										FileUtil.closeQuietly(fis);
									} else {
										missing = true;
									}
								} else {
									missing = true;
								}
							}
						} else {
							missing = true;
						}
						if (missing) {
							// The packet is created for the first missing item and keeps the whole
							// message and its sequence number.
							if (packet == null) {
								packet = new Packet();
								packet.name = name;
								packet.data = msg;
								packet.code = seqNo;
							}
							boolean listed = false;
							// Each emoticon id is listed once even if the batch uses it several
							// times; image ids are added without this check.
							for (int k = 0; k < packet.items.size(); k++) {
								if (((String) packet.items.get(k)).equals(emoticonId)) {
									listed = true;
									break;
								}
							}
							if (!listed)
								packet.items.add(emoticonId);
							pending = true;
						}
					} else if (kind == MessageBlock.TYPE_IMAGE_PACKET) {
						// Image packet: 4-byte length at 5, id at 9.
						int fileLength = ByteCodec.decodeInt(eli, 5);
						String imageId = ByteCodec.decodeUtf8Prefixed(eli, 9, ppp);
						if (fileLength > 0) {
							pending = true;
							if (packet == null) {
								packet = new Packet();
								packet.name = name;
								packet.data = msg;
								packet.code = seqNo;
							}
							packet.children.add(imageId);
						}
					} else if (kind == MessageBlock.TYPE_IMAGE) {
						// Image: flags at 2, length at 7, id at 11.
						byte flags = eli[2];
						int fileLength = ByteCodec.decodeInt(eli, 7);
						String imageId = ByteCodec.decodeUtf8Prefixed(eli, 11, ppp);
						if (flags > 0 && fileLength > 0) {
							pending = true;
							if (packet == null) {
								packet = new Packet();
								packet.name = name;
								packet.data = msg;
								packet.code = seqNo;
							}
							packet.children.add(imageId);
						}
					} else if (kind == MessageBlock.TYPE_FILE) {
						ByteCodec.decodeUtf8Prefixed(eli, 13, ppp);
						// Video: a string at 13 and 4 more bytes are skipped. Then come the 4-byte
						// length and the snapshot name, which is what gets requested.
						int q = ppp[0] + 13 + 2 + 2;
						int fileLength = ByteCodec.decodeInt(eli, q);
						String snapshot = ByteCodec.decodeUtf8Prefixed(eli, q + 4, ppp);
						if (fileLength > 0) {
							pending = true;
							if (packet == null) {
								packet = new Packet();
								packet.name = name;
								packet.data = msg;
								packet.code = seqNo;
							}
							packet.children.add(snapshot);
						}
					}
				}
			}
			// With anything missing, the packet goes to the frame and one request is sent per
			// item. Kind 48 per emoticon carries sender, textIndex, id and own name; kind 59 per
			// image carries the same plus an 8-byte blk.
			if (pending) {
				chatFrame.applyPacket(packet);
				for (int i = 0; i < packet.items.size(); i++) {
					String emoticonId = (String) packet.items.get(i);
					Frame fr = new Frame();
					fr.kind = 48;
					byte[] bas1 = ByteCodec.encodeUtf8Prefixed(name);
					byte[] bas2 = ByteCodec.encodeUtf8Prefixed(emoticonId);
					byte[] bas3 = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
					fr.data = new byte[bas1.length + 1 + bas2.length + bas3.length];
					int p2 = 0;
					System.arraycopy(bas1, 0, fr.data, p2, bas1.length);
					p2 += bas1.length;
					fr.data[p2++] = textIndex;
					System.arraycopy(bas2, 0, fr.data, p2, bas2.length);
					p2 += bas2.length;
					System.arraycopy(bas3, 0, fr.data, p2, bas3.length);
					ChatManager.sendRelayMessage(fr);
				}
				for (int i = 0; i < packet.children.size(); i++) {
					String imageId = (String) packet.children.get(i);
					Frame fr = new Frame();
					fr.kind = 59;
					byte[] bas1 = ByteCodec.encodeUtf8Prefixed(name);
					byte[] bas2 = ByteCodec.encodeUtf8Prefixed(imageId);
					byte[] bas3 = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
					fr.data = new byte[bas1.length + 1 + bas2.length + bas3.length + 8];
					int p2 = 0;
					System.arraycopy(bas1, 0, fr.data, p2, bas1.length);
					p2 += bas1.length;
					fr.data[p2++] = textIndex;
					System.arraycopy(bas2, 0, fr.data, p2, bas2.length);
					p2 += bas2.length;
					System.arraycopy(bas3, 0, fr.data, p2, bas3.length);
					p2 += bas3.length;
					byte[] bas4 = ByteCodec.encodeLong(blk);
					System.arraycopy(bas4, 0, fr.data, p2, bas4.length);
					ChatManager.sendRelayMessage(fr);
				}
			} else if (chatFrame.getPendingCount() <= 0) {
				handleRecordBatch(msg);
			} else {
				Packet queued = new Packet();
				queued.name = name;
				queued.data = msg;
				queued.code = seqNo;
				chatFrame.applyPacket(queued);
			}
			// Not on screen: the sender is marked as having news, and with uploadState > 0 an op
			// with textIndex and id blk is queued.
			if (!SearchPage.isChatVisible()) {
				SearchPage.setFollowed(photo.name, true);
				ContactListPanel.setContactStarred(photo.name, true);
				ChatListView.setNewMessage(photo.name, true);
				if (photo.uploadState > 0) {
					ContactEntry op = new ContactEntry(ContactEntry.TYPE_USER, textIndex);
					TreeNode user = new TreeNode();
					user.name = photo.name;
					user.id = blk;
					user.history = new ChatHistory();
					op.user = user;
					op.id = blk;
					TT365.enqueueOp(op);
				}
			}
			TT365.mainView.isReady2();
		}
	}
	
	/**
	 * Requests the images of a burn-after-reading batch.
	 */
	private static void handleImageAck(byte[] buf, short coRid) throws ImageException {
		// Body: sender, textIndex, then 4, 4 and 8 bytes skipped, the count, two skipped bytes,
		// the elements, and an 8-byte blk. Only image packet elements are collected; with none,
		// nothing is sent.
		int[] ppp = new int[1];
		int p = 0;
		String name = ByteCodec.decodeUtf8Prefixed(buf, p, ppp);
		p += ppp[0];
		byte textIndex = buf[p];
		p += 1 + 4 + 4 + 8;
		short im = ByteCodec.decodeShort(buf, p);
		p += 2;
		p += 2;
		byte[][] eliz = new byte[im][];
		for (int i = 0; i < im; i++) {
			short mmm = ByteCodec.decodeShort(buf, p);
			p += 2;
			eliz[i] = new byte[mmm];
			System.arraycopy(buf, p, eliz[i], 0, mmm);
			p += mmm;
		}
		long blk = ByteCodec.decodeLong(buf, p);

		PhotoInfo photo = SearchPage.findUser(name);
		if (photo == null) {
			photo = new PhotoInfo();
			photo.name = name;
			photo.photoId = blk;
		}
		photo.mode = 0;
		SearchPage.setStatus(photo.name, photo.mode);
		ChatListView.addContact(photo);
		ChatFrame chatFrame = ChatManager.getFrameForPeer(photo);
		if (chatFrame != null) {
			chatFrame.chatPanel.inputMode = 0;
			Packet packet = null;
			boolean listOkay = false;
			for (int i = 0; i < im; i++) {
				byte[] eli = eliz[i];
				if (eli[0] == MessageBlock.TYPE_IMAGE_PACKET) {
					String imageId = ByteCodec.decodeUtf8Prefixed(eli, 9, ppp);
                    if (packet == null) {
                    	packet = new Packet();
                    	// This packet gets type 2, which handleFileBatch does not set.
                    	packet.type = 2;
                    	packet.name = name;
                    	packet.data = buf;
                    	packet.code = coRid;
                    }
                    packet.children.add(imageId);
                    listOkay = true;
				}
			}
			
			if (!listOkay)
				return;
			chatFrame.applyPacket(packet);
			// One kind 59 request per image: sender, textIndex, image id, own name, 8-byte blk.
			for (int i = 0; i < packet.children.size(); i++) {
				String imageId = (String) packet.children.get(i);
				Frame fr = new Frame();
				fr.kind = 59;
				byte[] bas1 = ByteCodec.encodeUtf8Prefixed(name);
				byte[] bas2 = ByteCodec.encodeUtf8Prefixed(imageId);
				byte[] bas3 = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
				int n = bas1.length + 1 + bas2.length + bas3.length + 8;
				byte[] msg2 = new byte[n];
				int p2 = 0;
				System.arraycopy(bas1, 0, msg2, p2, bas1.length);
				p2 += bas1.length;
				msg2[p2++] = textIndex;
				System.arraycopy(bas2, 0, msg2, p2, bas2.length);
				p2 += bas2.length;
				System.arraycopy(bas3, 0, msg2, p2, bas3.length);
				p2 += bas3.length;
				byte[] bas4 = ByteCodec.encodeLong(blk);
				System.arraycopy(bas4, 0, msg2, p2, bas4.length);
				fr.data = msg2;
				ChatManager.sendRelayMessage(fr);
			}
		}
	}

	/**
	 * Shows a received burn-after-reading image batch.
	 */
	public static void handleBurnImageBatch(byte[] buf) {
		// Body: sender, textIndex, two skipped 4-byte fields, an 8-byte sess used as the time, the
		// count, two skipped bytes, the elements, then an 8-byte blk and a 2-byte coRid.
		int[] ppp = new int[1];
		int p = 0;
		String name = ByteCodec.decodeUtf8Prefixed(buf, p, ppp);
		p += ppp[0];
		byte textIndex = buf[p];
		p += 1 + 4 + 4;
		long sess = ByteCodec.decodeLong(buf, p);
		p += 8;
		short im = ByteCodec.decodeShort(buf, p);
		p += 2;
		p += 2;
		byte[][] eliz = new byte[im][];
		for (int i = 0; i < im; i++) {
			short mmm = ByteCodec.decodeShort(buf, p);
			p += 2;
			eliz[i] = new byte[mmm];
			System.arraycopy(buf, p, eliz[i], 0, mmm);
			p += mmm;
		}
		long blk = ByteCodec.decodeLong(buf, p);
		short coRid = ByteCodec.decodeShort(buf, p + 8);

		PhotoInfo photo = SearchPage.findUser(name);
		if (photo == null) {
			photo = new PhotoInfo();
			photo.name = name;
			photo.photoId = blk;
		}
		photo.mode = 0;
		SearchPage.setStatus(photo.name, photo.mode);
		ChatFrame chatFrame = ChatManager.getFrameForPeer(photo);
		BurnImageWidget bit = null;
		if (chatFrame != null) {
			boolean atEnd = chatFrame.leftPanel.isAtBottom();
			chatFrame.hasNewMessages = true;
			int ptNdx = ChatLayout.getSizeIndex();
			int ptSize = ChatLayout.textSizes[ptNdx];
			TextStyle txt = new TextStyle(ChatLayout.textSize);
			txt.foreColor = new ArgbColor(0x80, 0x40, 0x00);
			txt.fontSize = ptSize;
			FontTable.clampFont(txt);
			// The header carries coRid, the number echoed back in the confirmation below.
			TextInputMessage h2 = new TextInputMessage(chatFrame.leftPanel, coRid, 2, 1);
			TextInputMessage.appendText(h2, TT365.formatTime(sess, false) + "  ", txt);
			h2.lastTime = sess;
			TextStyle stn = new TextStyle(ChatLayout.textSize);
			stn.foreColor = new ArgbColor(0x80, 0x00, 0x00);
			stn.fontSize = ptSize;
			FontTable.clampFont(stn);
			TextInputMessage.appendText(h2, name + ": ", stn);
			h2.startTime = blk;
			h2.text = name;
			chatFrame.leftPanel.insertElement(h2, false);
			ArrayList eleFiles = null;
			ArrayList eleIds = null;
			for (int i = 0; i < im; i++) {
				MessageBlock u = MessageBlock.parse(eliz[i]);
				if (u.kind == MessageBlock.TYPE_IMAGE_PACKET) {
					ImagePacket img = (ImagePacket) u;
					TreeNode user = new TreeNode();
					user.name = name;
					user.id = photo.photoId;
					File dir = TT365.getFolder(textIndex, "", "", user, true);
					File page_imgF = new File(dir, img.imageId);
					// Only image packets already on disk are shown. Their size comes from decoding
					// just the header (inJustDecodeBounds), which reads no pixels.
					if (page_imgF.exists()) {
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(page_imgF.getAbsolutePath(), opts);
						int height = opts.outHeight;
						int width = opts.outWidth;
						bit = new BurnImageWidget(chatFrame.leftPanel, sess, coRid, 0);
						bit.file = page_imgF;
						bit.imageWidth = width;
						bit.imageHeight = height;
						bit.bounds = bit.computeBounds(ChatFrame.voiceState);
						chatFrame.leftPanel.insertElement(bit, false);
						if (chatFrame.session.history.quota == 1) {
							if (eleFiles == null) {
								eleFiles = new ArrayList();
								eleIds = new ArrayList();
							}
							eleFiles.add(page_imgF);
							eleIds.add(img.imageId);
						}
					}
				}
			}

			PlainMessage h3 = new PlainMessage();
			chatFrame.leftPanel.insertElement(h3, false);
			// The view follows the new content only if it was at the end before insertion.
			if (atEnd)
				chatFrame.leftPanel.scrollDirty = true;
			
			try {
				// confirm the receipt to the sender
				Frame fr = new Frame();
				// Confirmation kind 121: coRid, h2.mode, textIndex, then the prefixed name, in a
				// buffer sized as the name plus 4 bytes. Failures are ignored.
				fr.kind = 121;
				byte[] bas1 = ByteCodec.encodeShort(coRid);
				byte[] bas2 = ByteCodec.encodeUtf8Prefixed(name);
				fr.data = new byte[bas2.length + 4];
				System.arraycopy(bas1, 0, fr.data, 0, bas1.length);
				int p2 = bas1.length;
				fr.data[p2++] = h2.mode;
				fr.data[p2++] = textIndex;
				System.arraycopy(bas2, 0, fr.data, p2, bas2.length);
				ChatManager.sendRelayMessage(fr);
			} catch (Throwable e) {
			}
			if (!chatFrame.isReady()) {
				SearchPage.setFollowed(photo.name, true);
				ContactListPanel.setContactStarred(photo.name, true);
				ChatListView.setNewMessage(photo.name, true);
				if (photo.uploadState > 0) {
					ContactEntry op = new ContactEntry(ContactEntry.TYPE_USER, textIndex);
					TreeNode user = new TreeNode();
					user.name = photo.name;
					user.id = blk;
					user.history = new ChatHistory();
					op.user = user;
					op.id = blk;
					TT365.enqueueOp(op);
				}
			}
			if (TT365.bkgRunning)
				TT365.showNotification(name, name, "[阅后即焚图片]");
			TT365.mainView.isReady2();
			// With alerts on, the sound chosen by the sender's syncState is played.
			if (ChatManager.alertsEnabled) {
				TreeNode user = new TreeNode();
				user.name = photo.name;
				user.id = blk;
				user.history = new ChatHistory();
				user.history.saySoundId = photo.syncState;
				TT365.playSayFile(photo.name, photo.photoId, user.history);
			}
			// With quota 1, the last widget created sends its burn message; earlier images in the
			// batch do not.
			try {
				if (chatFrame.session.history.quota == 1 && bit != null)
					bit.sendBurnMessage();
			} catch (Throwable e) {
			}
		}
	}
	
	/**
	 * Renders a received message batch into the sender's chat frame. It confirms the batch for
	 * textIndex 0 or 4, notifies in the background, and for priority 1 stores it in the history.
	 * Body: sender, textIndex, 8-byte sess (the time), count, two skipped bytes, elements, 8-byte
	 * blk, 2-byte coRid.
	 */
	public static void handleRecordBatch(byte[] buf) {
		int[] ppp = new int[1];
		int p = 0;
		String name = ByteCodec.decodeUtf8Prefixed(buf, p, ppp);
		p += ppp[0];
		byte textIndex = buf[p++];
		long sess = ByteCodec.decodeLong(buf, p);
		p += 8;
		short im = ByteCodec.decodeShort(buf, p);
		p += 2;
		p += 2;
		byte[][] eliz = new byte[im][];
		for (int i = 0; i < im; i++) {
			short mmm = ByteCodec.decodeShort(buf, p);
			p += 2;
			eliz[i] = new byte[mmm];
			System.arraycopy(buf, p, eliz[i], 0, mmm);
			p += mmm;
		}
		long blk = ByteCodec.decodeLong(buf, p);
		short coRid = ByteCodec.decodeShort(buf, p + 8);

		PhotoInfo photo = SearchPage.findUser(name);
		if (photo == null) {
			photo = new PhotoInfo();
			photo.name = name;
			photo.photoId = blk;
		}
		photo.mode = 0;
		SearchPage.setStatus(photo.name, photo.mode);
		ChatFrame chatFrame = ChatManager.getFrameForPeer(photo);
		if (chatFrame != null) {
			boolean atEnd = chatFrame.leftPanel.isAtBottom();
			chatFrame.hasNewMessages = true;

			int ptNdx = ChatLayout.getSizeIndex();
			int ptSize = ChatLayout.textSizes[ptNdx];

			TextStyle txt = new TextStyle(ChatLayout.textSize);
			txt.foreColor = new ArgbColor(0x80, 0x40, 0x00);
			txt.fontSize = ptSize;
			FontTable.clampFont(txt);
			TextStyle stn = new TextStyle(ChatLayout.textSize);
			stn.foreColor = new ArgbColor(0x80, 0x00, 0x00);
			stn.fontSize = ptSize;
			FontTable.clampFont(stn);
			TextInputMessage h2 = new TextInputMessage(chatFrame.leftPanel, coRid, 2, 0);
			TextInputMessage.appendText(h2, TT365.formatTime(sess, false) + "  ", txt);
			h2.lastTime = sess;
			TextInputMessage.appendText(h2, name + ": ", stn);
			h2.startTime = blk;
			h2.text = name;
			chatFrame.leftPanel.insertElement(h2, false);
			ArrayList eleFiles = null;
			ArrayList eleIds = null;
			int ekl = im;
			StringBuffer sb = new StringBuffer();	
			sb.setLength(0);
			// an attached image is always the last element
			if (im > 0 && eliz[im - 1][0] == MessageBlock.TYPE_IMAGE) {
				// A trailing image is shown first through insertHtml, and ekl drops it from the
				// loop. Its file is looked up only when flags > 0, and kept for history when it
				// exists and priority is 1.
				ImageMessage img = (ImageMessage) MessageBlock.parse(eliz[im - 1]);
				ekl--;
				File page_imgF = null;
				if (img.flags > 0) {
					TreeNode user = new TreeNode();
					user.name = photo.name;
					user.id = photo.photoId;
					File dir = TT365.getFolder(textIndex, 
							"", "", user, false);
					page_imgF = new File(dir, img.description);
					if (page_imgF.exists() && photo.priority == 1) {
					    eleFiles = new ArrayList();
					    eleIds = new ArrayList();
					    eleFiles.add(page_imgF);
					    eleIds.add(img.description);
					}
					sb.append("[链接]");
				}
				chatFrame.leftPanel.insertHtml(page_imgF, img, false);
			}
			// When other elements follow the image, an end marker and a second header line
			// separate them from it.
			if (ekl != im && ekl > 0) {
				PlainMessage h3 = new PlainMessage();
				chatFrame.leftPanel.insertElement(h3, false);
				TextInputMessage h21 = new TextInputMessage(chatFrame.leftPanel, coRid, 2, 0);
				TextInputMessage.appendText(h21, TT365.formatTime(sess, false) + "  ", txt);
				h21.lastTime = sess;						
				TextInputMessage.appendText(h21, name + ": ", stn);
				h21.startTime = blk;
				h21.text = name;
				chatFrame.leftPanel.insertElement(h21, false);
			}
			// Each element is inserted by kind and adds text or a tag to sb, which becomes the
			// notification text.
			for (int i = 0; i < ekl; i++) {
				MessageBlock result = MessageBlock.parse(eliz[i]);
			    if (result.kind == MessageBlock.TYPE_PROFILE) {
			        ProfilePacket prof = (ProfilePacket) result;
					chatFrame.leftPanel.appendText(prof.nickname, prof.profile, false);
					sb.append(prof.nickname);						
				} else if (result.kind == MessageBlock.TYPE_LINK) {
				    LinkPacket link = (LinkPacket) result;
					LinkItem linkItem = new LinkItem(link, chatFrame.leftPanel, 0);
					linkItem.bounds = linkItem.measure();
					chatFrame.leftPanel.insertElement(linkItem, false);
					sb.append("[链接]");
				} else if (result.kind == MessageBlock.TYPE_CONTACT) {
				    ContactPacket send = (ContactPacket) result;
					CallItem callItem = new CallItem(send, chatFrame.leftPanel, 0);
					callItem.bounds = callItem.measure();
					chatFrame.leftPanel.insertElement(callItem, false);
					sb.append("[电话]");							
				} else if (result.kind == MessageBlock.TYPE_COMMAND) {
				    CommandPacket emot = (CommandPacket) result;
				    if (ChatManager.emoticonImage == null)
				        ChatManager.loadEmoticonImage();
					emot.attachment = ChatManager.emoticonImage;
					emot.priority = ChatLayout.lineHeight;
					emot.channel = ChatLayout.lineHeight;						
					chatFrame.leftPanel.insertEmoticon(emot, false);
					sb.append("[自创表情]");
				} else if (result.kind == MessageBlock.TYPE_FILE_ELEMENT) {
				    FileElement fae = (FileElement) result;
					// Emoticons are read from the per-sender cache that handleFileBatch fills,
					// dirTemp/<blk>.
					File dir = new File(TT365.dirTemp, blk + "");
					FrameCursor fr = FrameCursor.load(new File(dir, fae.fileName));
					fae.header = fr;
					fae.widthHint = fr.frames.width;
					fae.heightHint = fr.frames.height;
					chatFrame.leftPanel.insertFileElement(fae, false);
					sb.append("[表情]");
				} else if (result.kind == MessageBlock.TYPE_IMAGE_PACKET) {
				    ImagePacket ing = (ImagePacket) result;
					TreeNode user = new TreeNode();
					user.name = photo.name;
					user.id = photo.photoId;
					File dir = TT365.getFolder(textIndex, "", 
							"", user, false);
					File page_imgF = new File(dir, ing.imageId);
					if (page_imgF.exists()) {
						ChatFrame.sendImageFile(chatFrame.leftPanel, page_imgF, false);
						if (photo.priority == 1)
						{
						    if (eleFiles == null)
						    {
							    eleFiles = new ArrayList();
							    eleIds = new ArrayList();
						    }
						    eleFiles.add(page_imgF);
						    eleIds.add(ing.imageId);
						}
					}
					sb.append("[图片]");
				} else if (result.kind == MessageBlock.TYPE_AUDIO) {
					TreeNode user = new TreeNode();
					user.name = photo.name;
					user.id = photo.photoId;
					byte[] blob = eliz[i];
					// Audio: 8-byte length at 5, name at 13, then the audio bytes. They are
					// written to a temp file whose suffix is the name's extension, or amr when
					// there is none.
					long audioLength = ByteCodec.decodeLong(blob, 5);
					String audioName = ByteCodec.decodeUtf8Prefixed(blob, 13, ppp);
					int q = ppp[0] + 13;
					String suffix = "amr";
					int ndx = audioName.lastIndexOf(".");
					if (ndx != -1) {
						suffix = audioName.substring(ndx + 1);
					}
					File f = FileUtil.createTempFile(suffix);
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(f);
						fos.write(blob, q, (int) audioLength);
					} catch (Throwable th) {
					}
					FileUtil.syncAndClose(fos);
					if (f.exists())
						ChatFrame.sendAudioFile(chatFrame.leftPanel, f, false);
					sb.append("[声频]");	
				} else if (result.kind == MessageBlock.TYPE_FILE) {
					byte[] blob = eliz[i];
					// Video: a 4-byte value at 1, the name at 13, and the snapshot name 8 bytes
					// after the name. The thumbnail loads only if the snapshot is on disk.
					int videoLength = ByteCodec.decodeInt(blob, 1);
					String videoName = ByteCodec.decodeUtf8Prefixed(blob, 13, ppp);
					String snapshot = ByteCodec.decodeUtf8Prefixed(blob, ppp[0] + 13 + 2 + 2 + 4, ppp);
				    FilePacket cel = new FilePacket();
				    cel.fileInfo = new BitmapHolder();
					TreeNode user = new TreeNode();
					user.name = photo.name;
					user.id = photo.photoId;
					File dir = TT365.getFolder(textIndex, "", "", user, false);
					File page_imgF = new File(dir, snapshot);
					if (page_imgF.exists()) {
						BitmapHolder.loadFromFile(cel.fileInfo, page_imgF, 1);								
						if (chatFrame.session.history.quota == 1)
						{  
						    if (eleFiles == null)
						    {
							    eleFiles = new ArrayList();
							    eleIds = new ArrayList();
						    }
						    eleFiles.add(page_imgF);
						    eleIds.add(snapshot);
						}
					}
					cel.caption = name;
					cel.offset = blk;
					cel.finished = true;
					cel.localName = videoName;
					cel.localFile = null;
					cel.remoteName = snapshot;
					cel.thumbFile = page_imgF;
					cel.fileType = videoLength;
					chatFrame.leftPanel.insertVideo(cel, false);
					sb.append("[视频]");											
				} else {
					byte cfu = result.kind;
					byte alt = MessageBlock.TYPE_UNKNOWN;
				}
			}
			
			PlainMessage h3 = new PlainMessage();
			chatFrame.leftPanel.insertElement(h3, false);
			if (atEnd)
				chatFrame.leftPanel.scrollDirty = true;
			if (!SearchPage.isChatVisible()) {
				SearchPage.setFollowed(photo.name, true);
				ContactListPanel.setContactStarred(photo.name, true);
				ChatListView.setNewMessage(photo.name, true);
				if (photo.uploadState > 0) {
					ContactEntry op = new ContactEntry(ContactEntry.TYPE_USER, textIndex);
					TreeNode user = new TreeNode();
					user.name = photo.name;
					user.id = photo.photoId;
					user.history = new ChatHistory();
					op.user = user;
					TT365.enqueueOp(op);
				}
				TT365.mainView.isReady2();
			} else if (textIndex != 3) {
				h2.mode = 3;
				if (chatFrame.isReady())
					chatFrame.leftPanel.invalidateView();
			}
				
			// Only textIndex 0 or 4 sends the kind 121 confirmation, in the same layout as in
			// handleBurnImageBatch.
			if (textIndex == 0 || textIndex == 4) {
				try {
					// confirm the receipt to the sender
					Frame fr = new Frame();
					fr.kind = 121;
					byte[] bas1 = ByteCodec.encodeShort(coRid);
					byte[] bas2 = ByteCodec.encodeUtf8Prefixed(name);
					fr.data = new byte[bas2.length + 4];
					System.arraycopy(bas1, 0, fr.data, 0, bas1.length);
					int p2 = bas1.length;
					fr.data[p2++] = h2.mode;
					fr.data[p2++] = textIndex;
					System.arraycopy(bas2, 0, fr.data, p2, bas2.length);
					ChatManager.sendRelayMessage(fr);
				} catch (Throwable e) {
				}
			}
			if (TT365.bkgRunning)	
				TT365.showNotification("[附近]" + name,
					name, sb.toString());
			
			if (ChatManager.alertsEnabled) {
				TreeNode user = new TreeNode();
				user.name = photo.name;
				user.id = photo.photoId;
				user.history = new ChatHistory();
				user.history.saySoundId = photo.syncState;
				TT365.playSayFile(photo.name, photo.photoId, user.history);
			}
			
			try {
				// priority 1 keeps history: the raw batch is appended, and the collected files are
				// copied to contactChatDir/<blk>/chatHis/page<pageIndex>/imgs, each name passing
				// through childFile. A failed copy shows a dialog with the reason.
				if (photo.priority == 1) { //write history record to file
					ChatHistory.appendRecord(chatFrame.session.name,
						 photo.photoId, sess, 1, 0,
						 chatFrame.session.history, buf, false);
					if (eleFiles != null) {
						try {
						    short indx = chatFrame.session.history.pageIndex;
						    File dirTemp = new File(TT365.contactChatDir, blk + "");
						    File dir = new File(dirTemp, "chatHis");
						    File dir1 = new File(dir, "page" + indx);
						    File imgs = new File(dir1, "imgs");
						    if (!imgs.exists())
							    imgs.mkdirs();
						    
						    for (int i = 0; i < eleFiles.size(); i++)
						    {
						    	File page_imgF = (File) eleFiles.get(i);
						    	String imageId = (String) eleIds.get(i);
						        File page_img = childFile(imgs, imageId);
						        if (page_img.exists())
								    page_img.delete();
						        
					            if (!page_img.exists())
						            page_img.createNewFile();
						        FileUtil.copyFile(page_imgF, page_img);
							}
						} catch (Throwable e) {
							TT365.mainView.showDialog("保存聊天历史记录失败！原因：" + e.toString(), 0, null);
						}	
					}
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}							    				
		}
	}

	/**
	 * Reads the name and the 8-byte value that sits 9 bytes after it, then resets the chat's
	 * inputMode to 0.
	 */
	public static void handleReadFlag(byte[] msg) {			
		int[] ppp = new int[1];
		String name = ByteCodec.decodeUtf8Prefixed(msg, 0, ppp);
		long file_tag = ByteCodec.decodeLong(msg, ppp[0] + 1 + 8);
		
		PhotoInfo photo = SearchPage.findUser(name);
		if (photo == null) {
			photo = new PhotoInfo();
			photo.name = name;
			photo.photoId = file_tag;
		}
		photo.mode = 0;
		SearchPage.setStatus(photo.name, photo.mode);
		
		ChatFrame chatFrame = ChatManager.getFrameForPeer(photo);
		if (chatFrame != null && chatFrame.chatPanel != null) {
			chatFrame.chatPanel.inputMode = 0;
		}
	}
	
	/**
	 * Body: a 4-byte count, then a name and one status byte for each entry, applied only while
	 * friendStore exists. A parse error drops the whole list.
	 */
	private static void handleKeyValues(byte[] msg) {
		try {
			int p = 0;
			int n = ByteCodec.decodeInt(msg, p);
			p+=4;
			int[] ppp = new int[1];
			String[] keys = new String[n];
			byte[] vals = new byte[n];
			for (int i = 0; i < n; i++) {
				keys[i] = ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
				p += ppp[0];
				vals[i] = msg[p++];
			}
			if (TT365.friendStore != null) {
				SearchPage.setStatuses(keys, vals);
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	private static void handleContactList(byte[] msg) {
		int[] ppp = new int[1];
		int p = 0;
		// A first byte of 0 means the rest is a reason string, which is shown in a dialog.
		boolean okay = msg[p++] != (byte)0x00;
		if (!okay) {
			String text = ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
			TT365.mainView.showDialog("查找失败。原因：" + text, 0, null);
			return;
		}
		
		// The count is a 2-byte short read at p, and p then steps 4 bytes.
		short many = ByteCodec.decodeShort(msg, p);
		p += 4;
		ArrayList list = new ArrayList();
		for (int i = 0; i < many; i++) {
			PhotoInfo photo = new PhotoInfo();
			photo.name = ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
		    p += ppp[0];
		    photo.kind = msg[p++];
		    photo.status = msg[p++];
		    photo.width = ByteCodec.decodeShort(msg, p);
		    p += 2;
		    photo.level = msg[p++];
		    photo.count = ByteCodec.decodeShort(msg, p);
		    p += 2;
		    photo.quality = msg[p++];
		    photo.orientation = msg[p++];
		    photo.timestamp = ByteCodec.decodeLong(msg, p);
		    p += 8;
		    photo.fileSize = ByteCodec.decodeLong(msg, p);
		    p += 8;
		    photo.uploadId = ByteCodec.decodeLong(msg, p);
		    p += 8;
		    photo.latitude = ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
		    p += ppp[0];
		    photo.longitude = ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
		    p += ppp[0];
		    photo.mode = msg[p++];
		    photo.title = ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
		    p += ppp[0];
		    photo.description = ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
		    p += ppp[0];
		    photo.url = ByteCodec.decodeUtf8Prefixed(msg, p, ppp);
		    p += ppp[0];
		    photo.createdAt = ByteCodec.decodeLong(msg, p);
		    p += 8;
		    photo.index = ByteCodec.decodeInt(msg, p);
		    p += 4;
		    photo.photoId = ByteCodec.decodeLong(msg, p);
			p += 8;
			
			// rank is the distance in metres from our position. It is -1 when our latitude or
			// longitude is below 1e-6, when either coordinate string is negative, or when parsing
			// fails.
			if (TT365.latitude < 1e-6 || TT365.longitude < 1e-6 ||
					photo.latitude.startsWith("-") || photo.longitude.startsWith("-"))
				photo.rank = -1;
			else {
				try {
					double lat = Double.parseDouble(photo.latitude);
					double lon = Double.parseDouble(photo.longitude);
					photo.rank = GeoUtils.distanceMeters(TT365.latitude, TT365.longitude, lat, lon);
				} catch (Throwable th) {
					th.printStackTrace();
					photo.rank = -1;
				}
			}
			list.add(photo);
		}
		try {
			// Results go to friendStore only while the nearby view is shown; failures there are
			// ignored.
			if (TT365.nearbyShown && TT365.friendStore != null)
			    TT365.friendStore.onSearchResults(list);
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Sub-messages of id 125, chosen by the first byte: 37 and 102 confirm a sent batch or burn
	 * image, 6 answers a login, and 110 deletes a user.
	 */
	private void handleFileMessage(byte[] msg) throws IOException {
		int[] ppp = new int[1];
		byte subId = msg[0];
		if (subId == 37) {
		    // 2-byte seqNo at 2, repeat at 4, and an 8-byte time at 6.
		    short seqNo = ByteCodec.decodeShort(msg, 2);
		    short repeat = ByteCodec.decodeShort(msg, 4);
		    long messageTime = ByteCodec.decodeLong(msg, 6);
		    
		    try {
			    while (true) {
				    synchronized (writer.backupQueue) {
					    if (writer.backupQueue.isEmpty())
					        return;
						Frame backlogFrame = (Frame) writer.backupQueue.firstElement();
				    	// The walk drops head frames whose size is outside repeat..repeat+10000,
				    	// and the first one inside the window stops it. Only a kind 37 frame with
				    	// size equal to repeat is rendered, and that frame stays in the queue. For
				    	// repeat 500, heads of size 480 and 12000 are dropped, and a head of size
				    	// 500 is shown.
				    	if (backlogFrame.size >= repeat && backlogFrame.size <= repeat + 10 * 1000) {
						    if (backlogFrame.kind == 37 && backlogFrame.size == repeat) {
							    byte[] blk = backlogFrame.data;
							    int[] ppp1 = new int[1];
								// The queued frame is our own sent batch: batchType, recipient,
								// one skipped byte, coRid, count, two skipped bytes, elements.
								byte batchType = blk[0];
								String name = ByteCodec.decodeUtf8Prefixed(blk, 1, ppp1);
								int bPos = ppp1[0] + 1 + 1;
								short coRid = ByteCodec.decodeShort(blk, bPos);
								bPos += 2;
								if (coRid != seqNo)
								    System.out.println("error!");
								short im = ByteCodec.decodeShort(blk, bPos);
								bPos += 2;
								bPos += 2;
								byte[][] eliz = new byte[im][];
								for (int i = 0; i < im; i++) {
									short mmm = ByteCodec.decodeShort(blk, bPos);
									bPos += 2;
									eliz[i] = new byte[mmm];
									System.arraycopy(blk, bPos, eliz[i], 0, mmm);
									bPos += mmm;
								}
								
								PhotoInfo photo = SearchPage.findUser(name);
								if (photo == null) {
									photo = new PhotoInfo();
									photo.name = name;
								}
								photo.mode = 0;
								SearchPage.setStatus(photo.name, photo.mode);
								ChatListView.addContact(photo);
								ChatFrame chatFrame = ChatManager.getFrameForPeer(photo);
								if (chatFrame != null) {
								    if (photo.photoId != chatFrame.session.id)
										photo.photoId = chatFrame.session.id;
									chatFrame.hasNewMessages = true;
				
									int ptNdx = ChatLayout.getSizeIndex();
									int ptSize = ChatLayout.textSizes[ptNdx];
									TextStyle txt = new TextStyle(ChatLayout.textSize);
									txt.foreColor = new ArgbColor(0x80, 0x40, 0x00);
									txt.fontSize = ptSize;
									FontTable.clampFont(txt);								
									TextStyle stn = new TextStyle(ChatLayout.textSize);
									stn.foreColor = new ArgbColor(0x80, 0x00, 0x00);
									stn.fontSize = ptSize;
									FontTable.clampFont(stn);
									// Rendered as our own message: our name, our user id, and the
									// confirmed time.
									TextInputMessage h2 = new TextInputMessage(chatFrame.leftPanel, coRid, 1, 0);
									TextInputMessage.appendText(h2, TT365.formatTime(messageTime, false) + "  ", txt);
									h2.lastTime = messageTime;
									TextInputMessage.appendText(h2, TT365.currentName + ": ", stn);
									h2.startTime = TT365.currentUser.id;
									h2.text = TT365.currentName;
									chatFrame.leftPanel.insertElement(h2, false);
														
									ArrayList eleFiles = null;
									ArrayList eleIds = null;
									// index into the files kept with the sent frame
									int imageIndex = 0;
									int ekl = im;
									// A trailing image uses items[0]. imageIndex then steps
									// through items: one file per image packet, and two per video
									// (thumbnail, then local file).
									if (im > 0 && eliz[im - 1][0] == MessageBlock.TYPE_IMAGE) {
									    ImageMessage img = (ImageMessage) MessageBlock.parse(eliz[im - 1]);
										ekl--;
										File page_imgF = null;
										if (img.flags > 0) {
											TreeNode user = new TreeNode();
											user.name = photo.name;
											user.id = photo.photoId;
											page_imgF = (File) backlogFrame.items.get(0);
											if (page_imgF != null && page_imgF.exists() && photo.priority == 1) {
												eleFiles = new ArrayList();
												eleIds = new ArrayList();
												eleFiles.add(page_imgF);
												eleIds.add(img.description);
											}
											imageIndex = 1;
										}
										chatFrame.leftPanel.insertHtml(page_imgF, img, false);
									}
									if (ekl != im && ekl > 0) {
										PlainMessage h3 = new PlainMessage();
										chatFrame.leftPanel.insertElement(h3, false);
										TextInputMessage h21 = new TextInputMessage(chatFrame.leftPanel, coRid, 1, 0);
										TextInputMessage.appendText(h21, TT365.formatTime(messageTime, false) + "  ", txt);
										h21.lastTime = messageTime;						
										TextInputMessage.appendText(h21, TT365.currentName + ": ", stn);
										h21.startTime = TT365.currentUser.id;
										h21.text = TT365.currentName;
										chatFrame.leftPanel.insertElement(h21, false);
									}
									for (int i = 0; i < ekl; i++) {
										MessageBlock result = MessageBlock.parse(eliz[i]);
										if (result.kind == MessageBlock.TYPE_PROFILE) {
										    ProfilePacket prof = (ProfilePacket) result;
											chatFrame.leftPanel.appendText(prof.nickname, prof.profile, false);
										} else if (result.kind == MessageBlock.TYPE_LINK) {
										    LinkPacket link = (LinkPacket) result;
											LinkItem linkItem = new LinkItem(link, chatFrame.leftPanel, 0);
											linkItem.bounds = linkItem.measure();
											chatFrame.leftPanel.insertElement(linkItem, false);
										} else if (result.kind == MessageBlock.TYPE_CONTACT) {
										    ContactPacket send = (ContactPacket) result;
											CallItem callItem = new CallItem(send, chatFrame.leftPanel, 0);
											callItem.bounds = callItem.measure();
											chatFrame.leftPanel.insertElement(callItem, false);								
										} else if (result.kind == MessageBlock.TYPE_COMMAND) {
										    CommandPacket emot = (CommandPacket) result;
										    if (ChatManager.emoticonImage == null)
										        ChatManager.loadEmoticonImage();
											emot.attachment = ChatManager.emoticonImage;
											emot.priority = ChatLayout.lineHeight;
											emot.channel = ChatLayout.lineHeight;						
											chatFrame.leftPanel.insertEmoticon(emot, false);
										} else if (result.kind == MessageBlock.TYPE_FILE_ELEMENT) {
										    FileElement fae = (FileElement) result;
											FrameCursor fr = FrameCursor.load(new File(TT365.biaoqsDir, fae.fileName));
											fae.header = fr;
											fae.widthHint = fr.frames.width;
											fae.heightHint = fr.frames.height;
											chatFrame.leftPanel.insertFileElement(fae, false);
										} else if (result.kind == MessageBlock.TYPE_IMAGE_PACKET) {
										    ImagePacket ing = (ImagePacket) result;
											TreeNode user = new TreeNode();
											user.name = photo.name;
											user.id = photo.photoId;
											File page_imgF = (File) backlogFrame.items.get(imageIndex);
											imageIndex++;
											if (page_imgF != null && page_imgF.exists()) {
												ChatFrame.sendImageFile(chatFrame.leftPanel, page_imgF, false);
												if (photo.priority == 1)
												{
													if (eleFiles == null)
													{
														eleFiles = new ArrayList();
														eleIds = new ArrayList();
													}
													eleFiles.add(page_imgF);
													eleIds.add(ing.imageId);
												}
											}								
										} else if (result.kind == MessageBlock.TYPE_AUDIO) {
										    FileAttachment frt = (FileAttachment) result;
											byte[] blob = eliz[i];
											long audioLength = ByteCodec.decodeLong(blob, 5);
											String audioName = ByteCodec.decodeUtf8Prefixed(blob, 13, ppp1);
											int q = ppp1[0] + 13;
											String suffix = "amr";
											int ndx = audioName.lastIndexOf(".");
											if (ndx != -1) {
												suffix = audioName.substring(ndx + 1);
											}
											File f = FileUtil.createTempFile(suffix);
											FileOutputStream fos = null;
											try {
												fos = new FileOutputStream(f);
												fos.write(blob, q, (int) audioLength);
											} catch (Throwable th) {
											}
											FileUtil.syncAndClose(fos);
											if (f != null && f.exists()) {
												frt.file = f;
												chatFrame.leftPanel.insertVoice(frt, false);
											}
										} else if (result.kind == MessageBlock.TYPE_FILE) {
										    FilePacket cel = (FilePacket) result;
											File page_imgF = (File) backlogFrame.items.get(imageIndex);
											File localFile = (File) backlogFrame.items.get(imageIndex + 1);
											imageIndex += 2;
											if (page_imgF != null && page_imgF.exists()) {
												cel.thumbFile = page_imgF;
												cel.remoteName = page_imgF.getName();
												cel.localFile = localFile;
												cel.localName = localFile.getName();
												cel.fileInfo = new BitmapHolder();
												BitmapHolder.loadFromFile(cel.fileInfo, page_imgF, 1);								
												chatFrame.leftPanel.insertVideo(cel, false);
												if (photo.priority == 1)
												{
													if (eleFiles == null)
													{
														eleFiles = new ArrayList();
														eleIds = new ArrayList();
													}
													eleFiles.add(page_imgF);
													eleIds.add(page_imgF.getName());
													eleFiles.add(localFile);
													eleIds.add(localFile.getName());
												}
											}							
										} else {
											byte cfu = result.kind;
											byte alt = MessageBlock.TYPE_UNKNOWN;
										}
									}
									PlainMessage h3 = new PlainMessage();
									chatFrame.leftPanel.insertElement(h3, false);
									// lastSeq records the confirmed number, and the view scrolls
									// to the end.
									chatFrame.lastSeq = seqNo;
									chatFrame.leftPanel.scrollDirty = true;
									if (!SearchPage.isChatVisible()) {
										SearchPage.setFollowed(photo.name, true);
										ContactListPanel.setContactStarred(photo.name, true);
										ChatListView.setNewMessage(photo.name, true);
										if (photo.uploadState > 0) {
											ContactEntry op = new ContactEntry(ContactEntry.TYPE_USER, batchType);
											TreeNode user = new TreeNode();
											user.name = photo.name;
											user.id = photo.photoId;
											user.history = new ChatHistory();
											op.user = user;
											TT365.enqueueOp(op);
											TT365.mainView.isReady2();
										}						
									} else if (batchType != 3 && chatFrame.isReady()) {
										chatFrame.leftPanel.invalidateView();
									}
								    
									// For priority 1 the sent bytes go into history under the
									// recipient's name, and files are copied under the folder id
									// from getItemPages.
									if (photo.priority == 1)
									{  
									    ChatHistory.appendRecord(name,
											photo.photoId, messageTime, 1, 1,
											chatFrame.session.history, backlogFrame.data, false);
										if (eleFiles != null) {
											try {
											    short indx = chatFrame.session.history.pageIndex;
											    long folderId = TT365.getItemPages(name);
											    File dirTemp = new File(TT365.contactChatDir, folderId + "");
											    File dir = new File(dirTemp, "chatHis");
											    File dir1 = new File(dir, "page" + indx);
											    File imgs = new File(dir1, "imgs");
											    if (!imgs.exists())
												    imgs.mkdirs();
											    for (int i = 0; i < eleFiles.size(); i++)
											    {
									    	        File page_imgF = (File) eleFiles.get(i);
									    	        String imageId = (String) eleIds.get(i);
													File page_img = new File(imgs, imageId);
												    if (page_img.exists())
													    page_img.delete();
														
												    if (!page_img.exists())
													    page_img.createNewFile();
												    FileUtil.copyFile(page_imgF, page_img);
												}
											} catch (Throwable e) {
												TT365.mainView.showDialog("保存聊天历史记录失败！原因：" + e.toString(), 0, null);
											}	
										}
								    }							    
								    
								    if (ChatManager.alertsEnabled)
									    TT365.playSoundEffect(R.raw.bird0);
								}
								return;
						    }
						    return;
						}
					    writer.backupQueue.removeElementAt(0);
				    }
			    }
		    } catch (Throwable ignore5) {
			    ignore5.printStackTrace();
		    }
		} else if (subId == 6) {
		    if (msg[1] != 0) {
			    String err = "";
			    try {
			   	    err = ByteCodec.decodeUtf8Prefixed(msg, 2, ppp);
			   	} catch (Throwable th) {
			   	}
				TT365.mainView.showDialog("连接出了问题（原因：" + err + "），请退出程序重新登录！", 0, null);
			} else {
			    String name = ByteCodec.decodeUtf8Prefixed(msg, 2, ppp);
			    int p = ppp[0] + 2;
			    writer.ackedSeq = ByteCodec.decodeShort(msg, p);
			    TT365.currentTitle = name;
			    writer.resendBackup();
			}	
		} else if (subId == 102) {
		    // subId 102 does the same window walk as 37, but a matching kind 102 frame adds a burn
		    // image placeholder (state 20) and, for priority 1, sends its burn message. A head
		    // inside the window that does not match ends the walk with nothing added.
		    short seqNo = ByteCodec.decodeShort(msg, 2);
		    short repeat = ByteCodec.decodeShort(msg, 4);
		    long messageTime = ByteCodec.decodeLong(msg, 6);
		    try {
			    while (true) {
				    synchronized (writer.backupQueue) {
					    if (!writer.backupQueue.isEmpty()) {
							Frame mem = (Frame) writer.backupQueue.firstElement();
						    if (mem.size < repeat || mem.size > repeat + 10 * 1000) {
							    writer.backupQueue.removeElementAt(0);
								continue;
						    }
						    if (mem.kind == 102 && mem.size == repeat) {
							    byte[] blk = mem.data;
							    int[] ppp1 = new int[1];
								String name = ByteCodec.decodeUtf8Prefixed(blk, 1, ppp1);
								short coRid = ByteCodec.decodeShort(blk, ppp1[0] + 1 + 1);
								if (coRid != seqNo)
								    System.out.println("error!");
								
								PhotoInfo photo = SearchPage.findUser(name);
								if (photo == null) {
									photo = new PhotoInfo();
									photo.name = name;
								}
								photo.mode = 0;
								SearchPage.setStatus(photo.name, photo.mode);
								ChatFrame chatFrame = ChatManager.getFrameForPeer(photo);
								if (chatFrame != null) {
								    if (photo.photoId != chatFrame.session.id)
										photo.photoId = chatFrame.session.id;
									chatFrame.hasNewMessages = true;
				
									int ptNdx = ChatLayout.getSizeIndex();
									int ptSize = ChatLayout.textSizes[ptNdx];
									TextStyle txt = new TextStyle(ChatLayout.textSize);
									txt.foreColor = new ArgbColor(0x80, 0x40, 0x00);
									txt.fontSize = ptSize;
									FontTable.clampFont(txt);								
									TextInputMessage h2 = new TextInputMessage(chatFrame.leftPanel, coRid, 1, 1);
									TextInputMessage.appendText(h2, 
										TT365.formatTime(messageTime, false) + "  ", txt);
									h2.lastTime = messageTime;
									TextStyle stn = new TextStyle(ChatLayout.textSize);
									stn.foreColor = new ArgbColor(0x80, 0x00, 0x00);
									stn.fontSize = ptSize;
									FontTable.clampFont(stn);
									TextInputMessage.appendText(h2, TT365.currentName + ": ", stn);
									h2.startTime = TT365.currentUser.id;
									h2.text = TT365.currentName;
									chatFrame.leftPanel.insertElement(h2, false);
															
									BurnImageWidget bit = new BurnImageWidget(chatFrame.leftPanel, messageTime, coRid, 0);
									bit.state = 20;
									bit.bounds = bit.computeBounds(ChatFrame.voiceState);
									chatFrame.leftPanel.insertElement(bit, false);
				
									PlainMessage h3 = new PlainMessage();
									chatFrame.leftPanel.insertElement(h3, false);
				
									chatFrame.lastSeq = seqNo;
									chatFrame.leftPanel.scrollDirty = true;
									if (ChatManager.alertsEnabled)
									    TT365.playSayFile(TT365.currentName, TT365.currentUser.id, TT365.currentUser.history);
									
									if (photo.priority == 1)
										bit.sendBurnMessage();
								}
						    }
					    }
				    }
				    TT365.mainView.isReady2();
				    return;
			    }
		    } catch (Throwable ignore) {
			    ignore.printStackTrace();
		    }				
		} else if (subId == 110) {
			// subId 110: a name at 4, then 8 bytes; the user is deleted.
			SearchPage.deleteUser(ByteCodec.decodeUtf8Prefixed(msg, 4, ppp), ByteCodec.decodeLong(msg, ppp[0] + 4));
		} else {
			System.out.println("******, what is this msgid2?");
		}
	}
}
