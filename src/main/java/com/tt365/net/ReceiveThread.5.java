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
import com.tt365.chat.msg.FileElement;
import com.tt365.chat.msg.FilePacket;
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
import com.tt365.util.TextStyle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

// Receiver thread. handlePacket handles one incoming chat packet:
// it decodes the peer, the message blocks and the time, builds the chat entries,
// sends an acknowledgement when needed, and stores the record in the chat history.
public final class ReceiveThread extends Thread
{
	private static boolean isInside(File dir, File f)
	{
		try
		{
			String base = dir.getCanonicalPath();
			String path = f.getCanonicalPath();

			if (base.endsWith(File.separator) == false)
			{
				base += File.separator;
			}

			return path.startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public static void handlePacket(byte[] data)
	{
		int[] len = new int[1];
		int offset = 0;

		// Decode sender nick name
		String peer = ByteCodec.decodeUtf8Prefixed(data, offset, len);
		offset += len[0];

		// Decode source mode (sendMode)
		byte sendMode = data[offset++];

		String peer1 = "";
		String peer2 = "";
		String groupPeer = "";
		String roomPeer = "";

		if (sendMode == 3)
		{
			peer1 = ByteCodec.decodeUtf8Prefixed(data, offset, len);
			offset += len[0];
			peer2 = ByteCodec.decodeUtf8Prefixed(data, offset, len);
			offset += len[0];
		}
		else if (sendMode == 1)
		{
			groupPeer = ByteCodec.decodeUtf8Prefixed(data, offset, len);
			offset += len[0];
		}
		else if (sendMode == 2)
		{
			roomPeer = ByteCodec.decodeUtf8Prefixed(data, offset, len);
			offset += len[0];
		}

		long stamp = ByteCodec.decodeLong(data, offset);
		offset += 8;

		int count = ByteCodec.decodeShort(data, offset);
		offset += 2;
		offset += 2; // unused short

		byte[][] blocks = new byte[count][];

		for (int i = 0; i < count; i++)
		{
			int blockLen = ByteCodec.decodeShort(data, offset);
			offset += 2;

			blocks[i] = new byte[blockLen];
			System.arraycopy(data, offset, blocks[i], 0, blockLen);

			offset += blockLen;
		}

		long startTime = ByteCodec.decodeLong(data, offset);
		short msgId = ByteCodec.decodeShort(data, offset + 8);

		TreeNode user = null;
		ChatFrame cf = null;

		if (sendMode == 0 || sendMode == 2)
		{
			if (sendMode == 0)
			{
				user = TT365.instance.findItemInRoot(peer);
			}
			else
			{
				user = TT365.instance.findNode(peer, roomPeer);
			}

			cf = ChatManager.getChatFrame(user, sendMode, true);
		}
		else if (sendMode == 1)
		{
			user = TT365.instance.findItemInGroup(groupPeer);
			cf = ChatManager.getOrCreateGroupFrame(user);
		}
		else if (sendMode == 3)
		{
			boolean discard = true;
			String target = "";

			if (peer1.equals(TT365.currentName))
			{
				discard = false;
				target = peer2;
			}
			else if (peer2.equals(TT365.currentName))
			{
				discard = false;
				target = peer1;
			}

			if (discard == false)
			{
				user = TT365.instance.findItemInRoot(target);

				if (user == null)
				{
					user = TT365.instance.findItemInTree(target);
				}

				cf = ChatManager.getChatFrame(user, sendMode, true);
			}
			else
			{
				cf = ChatManager.findPairFrame(peer1, peer2);
			}
		}

		if (cf != null)
		{
			boolean isEmptyRecord = cf.leftPanel.isEmpty();

			cf.loaded = true;

			int index = ChatLayout.getSizeIndex();
			int size = ChatLayout.textSizes[index];

			TextStyle ts1 = new TextStyle(ChatLayout.textSize);

			ts1.foreColor = new ArgbColor(128, 64, 0);
			ts1.fontSize = size;

			FontTable.clampFont(ts1);

			TextStyle ts2 = new TextStyle(ChatLayout.textSize);

			ts2.foreColor = new ArgbColor(128, 0, 0);
			ts2.fontSize = size;

			FontTable.clampFont(ts2);

			String info = peer;

			TextInputMessage item = new TextInputMessage(cf.leftPanel, msgId, 2, 0);

			TextInputMessage.appendText(item, (TT365.formatTime(stamp, false) + "  "), ts1);
			item.lastTime = stamp;

			TextInputMessage.appendText(item, (peer + ": "), ts2);
			item.startTime = startTime;
			item.text = peer;

			cf.leftPanel.appendMessage(item, false);

			ArrayList<File> files = null;
			ArrayList<String> names = null;

			StringBuffer sbTip = new StringBuffer();
			sbTip.setLength(0);

			// A trailing image info block is shown first and left out of the loop below
			if (count > 0 && blocks[count - 1][0] == MessageBlock.TYPE_IMAGE_INFO)
			{
				ImageMessage hdr = (ImageMessage)MessageBlock.parse(blocks[count - 1]);

				count--;

				File f1 = null;

				if (hdr.flags > 0)
				{
					File dir1 = TT365.getFolder(sendMode, peer1, peer2, user, false);

					f1 = new File(dir1, hdr.description);

					if (isInside(dir1, f1) == false)
					{
						f1 = null;
					}
					else if (f1.exists())
					{
						if (cf.session.history.quota == 1)
						{
							files = new ArrayList<File>();
							names = new ArrayList<String>();

							files.add(f1);
							names.add(hdr.description);
						}
					}
				}

				sbTip.append("[链接]");

				cf.leftPanel.appendImageInfo(f1, hdr, false);
			}

			if (count != blocks.length && count > 0)
			{
				PlainMessage s = new PlainMessage();
				cf.leftPanel.appendMessage(s, false);

				TextInputMessage item2 = new TextInputMessage(cf.leftPanel, msgId, 2, 0);

				TextInputMessage.appendText(item2, (TT365.formatTime(stamp, false) + "  "), ts1);
				item2.lastTime = stamp;

				TextInputMessage.appendText(item2, (peer + ": "), ts2);
				item2.startTime = startTime;
				item2.text = peer;

				cf.leftPanel.appendMessage(item2, false);
			}

			for (int i = 0; i < count; i++)
			{
				MessageBlock mb = MessageBlock.parse(blocks[i]);

				if (mb.kind == MessageBlock.TYPE_PROFILE)
				{
					ProfilePacket pp = (ProfilePacket)mb;

					cf.leftPanel.appendText(pp.nickname, pp.profile, false);

					sbTip.append(pp.nickname);
				}
				else if (mb.kind == MessageBlock.TYPE_LINK)
				{
					LinkPacket lp = (LinkPacket)mb;
					LinkItem li = new LinkItem(lp, cf.leftPanel, 0);

					li.bounds = li.measure();
					cf.leftPanel.appendMessage(li, false);

					sbTip.append("[链接]");
				}
				else if (mb.kind == MessageBlock.TYPE_CONTACT)
				{
					ContactPacket cp = (ContactPacket)mb;
					CallItem ci = new CallItem(cp, cf.leftPanel, 0);

					ci.bounds = ci.measure();
					cf.leftPanel.appendMessage(ci, false);

					sbTip.append("[电话]");
				}
				else if (mb.kind == MessageBlock.TYPE_EMOTICON)
				{
					CommandPacket cp = (CommandPacket)mb;

					if (ChatManager.emoticonImage == null)
					{
						ChatManager.loadEmoticonImage();
					}

					cp.attachment = ChatManager.emoticonImage;
					cp.priority = ChatLayout.lineHeight;
					cp.channel = ChatLayout.lineHeight;

					cf.leftPanel.appendMessage(cp, false);

					sbTip.append("[表情]");
				}
				else if (mb.kind == MessageBlock.TYPE_CUSTOM_EMOTICON)
				{
					FileElement elm = (FileElement)mb;

					long itemPage = TT365.getItemPages(peer);
					File dir = new File(TT365.dirTemp, "" + itemPage);
					File fn = new File(dir, elm.fileName);

					if (isInside(dir, fn))
					{
						FrameCursor fc = FrameCursor.load(fn);

						elm.header = fc;
						elm.widthHint = fc.frames.width;
						elm.heightHint = fc.frames.height;

						cf.leftPanel.appendMessage(elm, false);
					}

					sbTip.append("[自创表情]");
				}
				else if (mb.kind == MessageBlock.TYPE_IMAGE)
				{
					ImagePacket ip = (ImagePacket)mb;

					File dir = TT365.getFolder(sendMode, peer1, peer2, user, false);
					File fn = new File(dir, ip.imageId);

					if (isInside(dir, fn) && fn.exists())
					{
						ChatFrame.sendImageFile(cf.leftPanel, fn, false);

						if (cf.session.history.quota == 1)
						{
							if (files == null)
							{
								files = new ArrayList<File>();
								names = new ArrayList<String>();
							}

							files.add(fn);
							names.add(ip.imageId);
						}
					}

					sbTip.append("[图片]");
				}
				else if (mb.kind == MessageBlock.TYPE_AUDIO)
				{
					byte[] buf = blocks[i];

					offset = 5;

					long audioLength = ByteCodec.decodeLong(buf, offset);
					offset += 8;

					String fileName = ByteCodec.decodeUtf8Prefixed(buf, offset, len);
					offset += len[0];

					int suffix = fileName.lastIndexOf(".");

					String sFile = "amr";

					if (suffix != -1)
					{
						sFile = fileName.substring(suffix + 1);
					}

					File soundFile = FileUtil.createTempFile(sFile);

					FileOutputStream fos = null;

					try
					{
						fos = new FileOutputStream(soundFile);
						fos.write(buf, offset, (int)audioLength);
					}
					catch (Throwable e)
					{
					}

					FileUtil.syncAndClose(fos);

					if (soundFile.exists())
					{
						ChatFrame.sendAudioFile(cf.leftPanel, soundFile, false);
					}

					sbTip.append("[声频]");
				}
				else if (mb.kind == MessageBlock.TYPE_VIDEO)
				{
					byte[] buf = blocks[i];

					offset = 1;

					int viewType = ByteCodec.decodeInt(buf, offset);

					// the local name starts at a fixed position
					offset = 13;

					String vLocalName = ByteCodec.decodeUtf8Prefixed(buf, offset, len);
					offset += len[0] + 2 + 2 + 4;

					String fileName = ByteCodec.decodeUtf8Prefixed(buf, offset, len);

					FilePacket fp = new FilePacket();

					fp.fileInfo = new BitmapHolder();

					File dir = TT365.getFolder(sendMode, peer1, peer2, user, false);
					File ff = new File(dir, fileName);

					if (isInside(dir, ff) && ff.exists())
					{
						BitmapHolder.loadFromFile(fp.fileInfo, ff, 1);

						if (cf.session.history.quota == 1)
						{
							if (files == null)
							{
								files = new ArrayList<File>();
								names = new ArrayList<String>();
							}

							files.add(ff);
							names.add(fileName);
						}
					}

					fp.caption = peer;
					fp.offset = startTime;

					fp.finished = true;
					fp.localName = vLocalName;
					fp.localFile = null;
					fp.remoteName = fileName;
					fp.thumbFile = ff;
					fp.fileType = viewType;

					cf.leftPanel.appendMessage(fp, false);

					sbTip.append("[视频]");
				}
				else if (mb.kind == MessageBlock.TYPE_UNKNOWN)
				{
				}
			}

			PlainMessage s = new PlainMessage();
			cf.leftPanel.appendMessage(s, false);

			if (isEmptyRecord == true)
			{
				cf.leftPanel.markRead = true;
			}

			if (sendMode == 3)
			{
				cf.flushPending();
			}

			if (cf.isReady() == false)
			{
				user.selected = true;

				if (user.history.version > 0)
				{
					ContactEntry pm = new ContactEntry(ContactEntry.TYPE_ADD_PERSON, sendMode);

					pm.user = user;
					TT365.enqueueOp(pm);
				}

				TT365.mainView.refresh();
			}
			else if (sendMode != 3)
			{
				item.mode = 3;

				if (cf.isReady())
				{
					cf.leftPanel.flush();
				}
			}

			if (sendMode == 0 || sendMode == 2 || sendMode == 4)
			{
				try
				{
					DataBlock db = new DataBlock();

					db.type = 121;

					byte[] idBytes = ByteCodec.encodeShort(msgId);
					byte[] peerBytes = ByteCodec.encodeUtf8Prefixed(peer);
					byte[] roomBytes = ByteCodec.encodeUtf8Prefixed(roomPeer);

					int dataLen = peerBytes.length + 4;

					if (sendMode == 2)
					{
						dataLen += roomBytes.length;
					}

					db.data = new byte[dataLen];

					System.arraycopy(idBytes, 0, db.data, (offset = 0), idBytes.length);
					offset += idBytes.length;

					db.data[offset++] = item.mode;
					db.data[offset++] = sendMode;

					System.arraycopy(peerBytes, 0, db.data, offset, peerBytes.length);
					offset += peerBytes.length;

					if (sendMode == 2)
					{
						System.arraycopy(roomBytes, 0, db.data, offset, roomBytes.length);
						offset += roomBytes.length;
					}

					ChatManager.sendMessage(db);
				}
				catch (Throwable e)
				{
				}
			}

			if (TT365.bkgRunning)
			{
				TT365.showNotification(info, info, sbTip.toString());
			}

			if (ChatManager.canSend == true)
			{
				if (user == null)
				{
					user = TT365.instance.findItemInRoot(peer);

					if (user == null)
					{
						user = TT365.instance.findItemInTree(peer);
					}

					if (user == null)
					{
						user = new TreeNode();
						user.key = peer;
						user.history = new ChatHistory();
					}
				}

				TT365.playSayFile(peer, user.sessionId, user.history);
			}

			try
			{
				if (cf.session.history.quota == 1)
				{
					String userId = cf.session.key;

					boolean isGroup = false;

					if (sendMode == 1)
					{
						userId = cf.session.alias;
						isGroup = true;
					}

					ChatHistory.appendRecord(userId, cf.session.sessionId, stamp, 1, 0, cf.session.history, data, isGroup);

					if (files != null)
					{
						try
						{
							short pageInt = cf.session.history.pageIndex;
							File pageDir = null;

							if (isGroup)
							{
								pageDir = new File(TT365.groupDataDir, (cf.session.sessionId + ""));
							}
							else
							{
								pageDir = new File(TT365.dataDir2, (cf.session.sessionId + ""));
							}

							File baseDir = new File(pageDir, "chatHis");
							pageDir = new File(baseDir, ("page" + pageInt));
							baseDir = new File(pageDir, "imgs");

							if (baseDir.exists() == false)
							{
								baseDir.mkdirs();
							}

							for (int i = 0; i < files.size(); i++)
							{
								File ff = files.get(i);

								String fName = names.get(i);

								File fChat = new File(baseDir, fName);

								if (isInside(baseDir, fChat) == false)
								{
									continue;
								}

								if (fChat.exists())
								{
									fChat.delete();
								}

								if (fChat.exists() == false)
								{
									fChat.createNewFile();
								}

								FileUtil.copyFile(ff, fChat);
							}
						}
						catch (Throwable e)
						{
							String err = "保存聊天历史记录失败！原因：" + e.toString();
							TT365.mainView.showMessage(err, 0, null);
						}
					}
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}
}
