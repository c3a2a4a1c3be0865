package com.tt365.net;

import com.tt365.ChatScreen;
import com.tt365.SaveData;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TreeNode;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.util.ByteCodec;
import com.tt365.util.DecodeException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

/**
 * Reads the socket stream into a growing buffer and parses it until stopped or failed. On exit it
 * either tears down the connection or hands it back through state 6.
 */
public final class ReceiveThread extends Thread
{
	public ConnectionThread connection = null;

	/**
	 * Stream read by run(). It must be set before the thread starts.
	 */
	public InputStream input = null;

	// set once reading is to stop
	public boolean connected = false;

	public boolean cancelled = false;

	/**
	 * Holds received bytes waiting to be parsed. It grows up to about 512000 bytes and is reset to
	 * 5 KB once drained.
	 */
	public byte[] buffer = new byte[10240];

	/**
	 * Number of bytes at the start of buffer that are received but not yet parsed.
	 */
	public int bufferLength = 0;

	public boolean errored = false;
	/**
	 * Updated after every read attempt, including failed ones.
	 */
	public long lastActiveTime = System.currentTimeMillis();

	private static void handleGroupList(byte[] bodyBuf) throws DecodeException
	{
		System.out.println("TTPL, getWeiBoCommnet!");

		int pos = 0;
		int[] textLen = new int[1];

		int diatype = bodyBuf[pos];
		pos++;
		int gpnum = ByteCodec.decodeShort(bodyBuf, pos);
		pos += 2;
		System.out.println("diatype=" + diatype + ", gpnum=" + gpnum);
		if (gpnum < 0)
			throw new IllegalArgumentException("gpnum=" + gpnum);

		String[] bgroup = new String[gpnum];// 群名
		int[] uin = new int[gpnum];
		short[] imlength = new short[gpnum];

		int[][] c_vin = new int[gpnum][];
		String[][] c_vinid = new String[gpnum][];
		long[][] c_vintime = new long[gpnum][];
		byte[][][] c_vintxt = new byte[gpnum][][];
		int[][] c_vivinTread = new int[gpnum][];
		long[][] c_viitemid = new long[gpnum][];

		int tocount = 0;
		for (int i = 0; i < gpnum; i++)
		{

			bgroup[i] = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, textLen);
			pos += textLen[0];
			uin[i] = ByteCodec.decodeInt(bodyBuf, pos);
			pos += 4;
			imlength[i] = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;
			if (imlength[i] < 0)
				throw new IllegalArgumentException("imlength=" + imlength[i]);

			c_vin[i] = new int[imlength[i]];
			c_vinid[i] = new String[imlength[i]];
			c_vintime[i] = new long[imlength[i]];
			c_vintxt[i] = new byte[imlength[i]][];
			c_vivinTread[i] = new int[imlength[i]];
			c_viitemid[i] = new long[imlength[i]];

			for (int j = 0; j < imlength[i]; j++)
			{
				c_vin[i][j] = ByteCodec.decodeInt(bodyBuf, pos);
				pos += 4;
				c_vinid[i][j] = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, textLen);
				pos += textLen[0];
				c_vintime[i][j] = ByteCodec.decodeLong(bodyBuf, pos);
				pos += 8;
				int textLength = ByteCodec.decodeInt(bodyBuf, pos);// 总长度
				pos += 4;
				// Bounds the length against the remaining bytes, so the arraycopy below cannot
				// read past the body.
				if (textLength < 0 || textLength > bodyBuf.length - pos)
					throw new IllegalArgumentException("textLength=" + textLength);

				c_vintxt[i][j] = new byte[textLength];
				System.arraycopy(bodyBuf, pos, c_vintxt[i][j], 0, textLength);
				pos += textLength;

				c_vivinTread[i][j] = ByteCodec.decodeInt(bodyBuf, pos);
				pos += 4;

				c_viitemid[i][j] = ByteCodec.decodeLong(bodyBuf, pos);
				pos += 8;
				// Counts entries with a positive read flag. The second pass below collects them in
				// the same order to build the reply.
				if (c_vivinTread[i][j] > 0)
				{
					tocount++;
				}
			}
		}
		if (gpnum > 0)
		{
			WeiboPage contact;
			if (diatype == 1)
			{
				contact = TT365.myWeiboPage;
			}
			else
			{
				// For types other than 1, the target is looked up by the first group's name only.
				contact = ChatManager.getContact(bgroup[0]);
			}
			if (contact != null)
			{
				contact.update(bgroup, uin,
						c_vin, c_vinid,
						c_vintime, c_vintxt,
						c_viitemid,
						c_vivinTread);

				if (tocount > 0)
				{
					String[] btoken = new String[tocount];
					int[] fromuin = new int[tocount];
					int[] toMsgId = new int[tocount];
					int[] itheadReadFlag = new int[tocount];
					int pos2 = 0;
					for (int i = 0; i < gpnum; i++)
					{
						for (int j = 0; j < imlength[i]; j++)
						{
							if (c_vivinTread[i][j] > 0)
							{
								btoken[pos2] = bgroup[i];
								fromuin[pos2] = uin[i];
								toMsgId[pos2] = c_vin[i][j];
								itheadReadFlag[pos2] = c_vivinTread[i][j];
								pos2++;
							}
						}
					}
					// 1 byte for diatype plus 2 for the count. Each entry adds its prefixed name
					// plus 4+4+2+8 = 18 bytes. Two entries with 5-byte encoded names give 3 + 2*23
					// = 49.
					int totalLen = 3;
					byte[][] bffromID = new byte[tocount][];

					for (int i = 0; i < tocount; i++)
					{
						bffromID[i] = ByteCodec.encodeUtf8Prefixed(btoken[i]);
						totalLen += bffromID[i].length;
						totalLen += 4;
						totalLen += 4;
						totalLen += 2;
						totalLen += 8;
					}
					byte[] bodys = new byte[totalLen];
					pos = 0;

					bodys[pos] = (byte) diatype;
					pos += 1;

					byte[] ivdata = ByteCodec.encodeUnsignedShort(tocount);
					System.arraycopy(ivdata, 0, bodys, pos, ivdata.length);
					pos += ivdata.length;

					for (int i = 0; i < tocount; i++)
					{
						System.arraycopy(bffromID[i], 0, bodys, pos, bffromID[i].length);
						pos += bffromID[i].length;

						byte[] imCodedata = ByteCodec.encodeInt(fromuin[i]);
						System.arraycopy(imCodedata, 0, bodys, pos, imCodedata.length);
						pos += imCodedata.length;

						byte[] imVicodedata = ByteCodec.encodeInt(toMsgId[i]);
						System.arraycopy(imVicodedata, 0, bodys, pos, imVicodedata.length);
						pos += imVicodedata.length;

						byte[] imFlagdata = ByteCodec.encodeUnsignedShort(10);
						System.arraycopy(imFlagdata, 0, bodys, pos, imFlagdata.length);
						pos += imFlagdata.length;

						byte[] imtimedata = ByteCodec.encodeLong(-1L);
						System.arraycopy(imtimedata, 0, bodys, pos, imtimedata.length);
						pos += imtimedata.length;
					}

					Packet packet = new Packet();
					packet.type = 54;
					packet.data = bodys;
					ChatManager.sendMessage(packet);
				}
			}
		}

	}

	private static void handleItemUpdate(byte[] bodyBuf)
	{
		int pos = 0;
		int[] len = new int[1];

		String bot = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);// 用户名
		pos += len[0];

		long itemTime = ByteCodec.decodeLong(bodyBuf, pos);
		pos += 8;

		int di = ByteCodec.decodeInt(bodyBuf, pos);
		pos += 4;

		int of = ByteCodec.decodeInt(bodyBuf, pos);
		pos += 4;

		int nb = ByteCodec.decodeInt(bodyBuf, pos);
		pos += 4;
		// Each item record is 4+4+4+4+2+8+8 = 34 bytes. With 100 bytes left, nb may be at most 2,
		// so every read in the loop stays in bounds.
		if (nb < 0 || nb > (bodyBuf.length - pos) / 34)
			throw new IllegalArgumentException("nb=" + nb);

		String[] bbot = new String[nb];
		long[] bx = new long[nb];
		int[] bi = new int[nb];
		int[] ai = new int[nb];
		int[] bff = new int[nb];
		int[] xb = new int[nb];
		short[] na = new short[nb];
		long[] np = new long[nb];
		long[] tbb = new long[nb];

		for (int i = 0; i < nb; i++)
		{
			bi[i] = ByteCodec.decodeInt(bodyBuf, pos);
			pos += 4;

			ai[i] = ByteCodec.decodeInt(bodyBuf, pos);
			pos += 4;

			bff[i] = ByteCodec.decodeInt(bodyBuf, pos);
			pos += 4;

			xb[i] = ByteCodec.decodeInt(bodyBuf, pos);
			pos += 4;

			na[i] = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			np[i] = ByteCodec.decodeLong(bodyBuf, pos);
			pos += 8;

			tbb[i] = ByteCodec.decodeLong(bodyBuf, pos);
			pos += 8;

			bbot[i] = bot;
			bx[i] = itemTime;
		}

		WeiboPage contact = ChatManager.getContact(bot);
		// Updates apply only when the returned contact carries exactly the received name.
		if (contact != null && bot.equals(contact.name))
		{

			contact.markUpdated(itemTime);
			// -1 leaves the stored count unchanged.
			if (di != -1)
			{
				contact.stats.count = di;
			}

			for (int i = 0; i < nb; i++)
			{
				// A minIndex of -1 means unset. The first item sets it, and later items can only
				// lower it.
				if (contact.stats.minIndex == -1)
				{
					contact.stats.minIndex = bi[i];
				}
				else if (contact.stats.minIndex > bi[i])
				{
					contact.stats.minIndex = bi[i];
				}
			}
			contact.applyItems(of, nb, bbot, bx, bi, ai, bff, xb, na, np, tbb);
			contact.applyItemsFor(bot, itemTime, of, nb, bbot, bx, bi, ai, bff, xb, na, np, tbb);
		}

	}

	private static void handleUserInfo(byte[] bodyBuf)
	{

		int pos = 0;
		int[] len = new int[1];
		int diatype = bodyBuf[pos];
		pos += 1;

		final long gatetime = ByteCodec.decodeLong(bodyBuf, pos);
		TT365.serverTime = gatetime;
		// The offset is server minus local time. A server 1500 ms ahead gives +1500.
		TT365.serverTimeOffset = gatetime - System.currentTimeMillis();
		pos += 8;

		SaveData mIentry = new SaveData();
		mIentry.name = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);// 用户名
		pos += len[0];
		// For any type other than 1, only the name is read from the body.
		if (diatype != 1)
		{
			ProfileEditor contact = ChatManager.getGroupInfo(mIentry.name);
			if (contact != null)
			{

				if (diatype == 0)
				{
					// Type 0 keeps the contact's current profile values under the received name.
					SaveData.copyFrom(mIentry, contact.session.profile);
					ChatManager.putPeerInfo(mIentry.name, mIentry);
					contact.setProfile(mIentry);
				}

				TT365.mainView.init();
				TT365.mainView.getClipboardText();
			}

		}
		else
		{

			mIentry.version = bodyBuf[pos];
			pos++;

			mIentry.count = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.flagA = bodyBuf[pos];
			pos += 1;

			mIentry.flagB = bodyBuf[pos];
			pos += 1;

			mIentry.size = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.mode = bodyBuf[pos];
			pos += 1;

			mIentry.summary = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
			pos += len[0];

			mIentry.rank = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.score = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.tags = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
			pos += len[0];

			mIentry.levelA = bodyBuf[pos];
			pos += 1;

			mIentry.levelB = bodyBuf[pos];
			pos += 1;

			mIentry.keywords = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
			pos += len[0];

			mIentry.path = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
			pos += len[0];

			mIentry.left = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.top = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.right = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.bottom = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.width = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.height = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.depth = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.weight = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.extraA = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
			pos += len[0];

			mIentry.extraB = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
			pos += len[0];

			mIentry.extraC = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
			pos += len[0];

			mIentry.extraD = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
			pos += len[0];

			mIentry.extraE = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
			pos += len[0];

			mIentry.extraF = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
			pos += len[0];

			mIentry.extraG = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
			pos += len[0];

			mIentry.timestamp = ByteCodec.decodeLong(bodyBuf, pos);
			pos += 8;

			mIentry.enabled = bodyBuf[pos];
			pos += 1;

			final long userId = ByteCodec.decodeLong(bodyBuf, pos);
			pos += 8;

			// The peer info is stored before the editor lookup, so a found editor and the saved
			// record get the same entry.
			ChatManager.putPeerInfo(mIentry.name, mIentry);

			ProfileEditor contact = ChatManager.getGroupInfo(mIentry.name);
			if (contact != null)
			{
				contact.setUserId(userId);
				contact.setProfile(mIentry);
				TT365.mainView.init();
				TT365.mainView.getClipboardText();
			}

			SaveData.writeRecord(mIentry, userId);
			TT365.saveFriendId(mIentry.name, userId);
		}

	}

	/**
	 * Lets the checked Exception from the size check leave without a throws clause.
	 */
	@SneakyThrows
	private static void handleCommand(byte[] bodyBuf)
	{
		int pos = 0;

		int[] len = new int[1];
		byte diatype = bodyBuf[pos];
		pos += 1;

		byte rt = bodyBuf[pos];
		pos += 1;

		String ba = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
		pos += len[0];

		final long result_time = ByteCodec.decodeLong(bodyBuf, pos);
		pos += 8;

		// Type 0 skips one string, and type 100 only removes the named node when rt is 0. All
		// other types fall through to the friend refresh or notification below.
		if (diatype == 0)
		{
			ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);

			pos += len[0];

		}
		else if (diatype == 100)
		{
			if (rt == 0)
			{
				TT365.removeNodeNamed(ba);
			}
		}
		else
		{
			String rng = "";

			if (diatype == 1)
			{
				rng = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
				pos += len[0];

				// These two strings are consumed to advance pos. Only rng is passed on.
				String code = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
				pos += len[0];

				String baseUrl = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
				pos += len[0];

			}
			else if (diatype == 2)
			{
				BookDetail tinyInfo = new BookDetail();
				tinyInfo.title = ba;
				tinyInfo.storageFlag = rt;

				tinyInfo.id = ByteCodec.decodeLong(bodyBuf, pos);
				pos += 8;

				tinyInfo.updateTime = ByteCodec.decodeLong(bodyBuf, pos);
				pos += 8;

				tinyInfo.status = ByteCodec.decodeShort(bodyBuf, pos);
				pos += 2;

				tinyInfo.category = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
				pos += len[0];

				tinyInfo.author = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
				pos += len[0];

				tinyInfo.summary = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
				pos += len[0];

				tinyInfo.type = bodyBuf[pos];
				pos++;

				tinyInfo.rowLimit = ByteCodec.decodeShort(bodyBuf, pos);
				pos += 2;

				tinyInfo.colLimit = ByteCodec.decodeShort(bodyBuf, pos);
				pos += 2;

				int iconLen = ByteCodec.decodeInt(bodyBuf, pos);
				pos += 4;

				tinyInfo.count = iconLen;
				// Icons are limited to 512000 bytes. This also keeps the arraycopy length
				// non-negative.
				if (iconLen < 0 || iconLen > 512000)
					throw new Exception("fL=" + iconLen);

				tinyInfo.iconData = new byte[iconLen];
				System.arraycopy(bodyBuf, pos, tinyInfo.iconData, 0, iconLen);
				pos += iconLen;

				tinyInfo.cover = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
				pos += len[0];

				tinyInfo.publisher = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
				pos += len[0];

				tinyInfo.lastRead = ByteCodec.decodeLong(bodyBuf, pos);
				pos += 8;

				String rating = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
				pos += len[0];

				String score = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
				pos += len[0];

				// Rating and score are kept only when neither starts with "-".
				if (!rating.startsWith("-") && !score.startsWith("-"))
				{
					tinyInfo.rating = rating;
					tinyInfo.score = score;
				}

				BookDetail.saveDetail(tinyInfo, result_time);

			}

			if (rt == 0)
			{
				TT365.refreshFriend(ba, diatype, rng, result_time);
			}
			else
			{
				// Listener exceptions are caught here, so they never leave this handler.
				try
				{
					if (TT365.friendListener != null)
						TT365.friendListener.onFriendStatus(ba, result_time);
				}
				catch (Throwable ex)
				{
					// listener failures are ignored
				}
			}
		}

	}

	private static void handleStatusNotice(byte[] bodyBuf)
	{
		int pos = 0;
		int[] strlen = new int[1];

		String user = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, strlen);
		pos += strlen[0];

		String manager = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, strlen);
		pos += strlen[0];

		String member = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, strlen);
		pos += strlen[0];

		// When the notice concerns the current user, the manager is also added with 2.
		if (user.equals(TT365.currentName))
		{

			TT365.addFriendToGroup(manager, 2);

		}

		TT365.addMember(manager, user);

		TT365.instance.showDialog(TT365View.mainScreen);
	}

	private static void handleOpenClose(byte[] bodyBuf)
	{
		int pos = 0;
		int[] strlen = new int[1];
		int diatype = bodyBuf[pos];
		pos += 1;
		String gName = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, strlen);// 群名
		pos += strlen[0];

		String name = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, strlen);
		pos += strlen[0];

		// Type 1 removes a child item. Any other type removes a member.
		if (diatype == 1)
		{
			TT365.removeChildItem(gName, name);
		}
		else
		{
			TT365.removeMember(gName, name);
		}

		TT365.instance.showDialog(TT365View.mainScreen);
	}

	private static void handleSessionOpen(byte[] bodyBuf)
	{
		try
		{
			int pos = 0;
			int[] strLen = new int[1];

			String gName = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, strLen);
			pos += strLen[0];
			String caller = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, strLen);
			pos += strLen[0];
			String callee = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, strLen);
			pos += strLen[0];

			long result_time = ByteCodec.decodeLong(bodyBuf, pos);
			pos += 8;
			long lastReadTime = ByteCodec.decodeLong(bodyBuf, pos);
			pos += 8;

			long callerTime = result_time;

			String chat_topic = null;
			boolean setpic = false;

			// chat_topic is the other party when the current user is the caller or the callee.
			if (caller.equals(TT365.currentName))
			{
				setpic = true;
				chat_topic = callee;
			}
			else if (callee.equals(TT365.currentName))
			{
				setpic = true;
				chat_topic = caller;
			}

			if (setpic) // the current user is one of the two parties
			{
				TreeNode mainItem = TT365.findItemInRoot(chat_topic);
				final ChatFrame mainForm = ChatManager.getChatFrame(mainItem, 0, true);
				mainForm.joinGroup(3, caller, callee, callerTime);
				mainForm.addContact(chat_topic, TT365.getItemPages(chat_topic));
				mainForm.addContact(gName, lastReadTime);
				mainForm.flushPending();

				ChatScreen.activeGame = mainForm;
				TT365.instance.showDialog(TT365View.mainScreen);
			}
			else
			{
				final ChatFrame mainForm = ChatManager.getOrCreatePairFrame(caller, callee, callerTime);
				mainForm.addContact(caller, TT365.getItemPages(caller));
				mainForm.addContact(callee, TT365.getItemPages(callee));
				mainForm.addContact(gName, lastReadTime);
				mainForm.flushPending();

				ChatScreen.activeGame = mainForm;
				TT365.instance.showDialog(TT365View.mainScreen);
			}
		}
		catch (Throwable ex)
		{
			// Logs the error, then rethrows it unchanged.
			ex.printStackTrace();
			throw ex;
		}
	}

	private static void handleSubscribe(byte[] bodyBuf)
	{
		int pos = 0;
		int[] strlen = new int[1];
		String owner = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, strlen);
		pos += strlen[0];

		String book = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, strlen);
		pos += strlen[0];

		String newName = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, strlen);
		pos += strlen[0];

		// The third string is read to advance pos but is not used.
		TT365.removeChildItem(owner, book);

		TT365.instance.showDialog(TT365View.mainScreen);
	}

	@Override
	public final void run()
	{
		try
		{
			while (!connected)
			{
				// The buffer is full only when every byte holds unprocessed data. It then grows:
				// by 20480 bytes while at most 20480 long, otherwise by 50 KB. From 10240 that
				// gives 30720, then 81920, then 133120, and so on.
				int space = buffer.length - bufferLength;
				if (space <= 0)
				{
					// The cap is checked before growing, so one step can pass it: 491520 grows to
					// 542720, and the next full buffer throws.
					if (buffer.length >= 512000)
						throw new IOException("buff full, bpos=" + bufferLength + ", recvBuf.length=" + buffer.length);

					byte[] newbuf = new byte[buffer.length + ((buffer.length > 20480) ? 50 * 1024 : 20480)];
					System.arraycopy(buffer, 0, newbuf, 0, buffer.length);
					buffer = newbuf;
					space = buffer.length - bufferLength;
				}

				while (!connected)
				{
					int len;
					try
					{
						// Reads only into the free tail, so the bytes still waiting before
						// bufferLength are kept.
						len = input.read(buffer, bufferLength, space);
					}
					finally
					{
						// Runs in finally so the activity time is updated even when read throws.
						lastActiveTime = System.currentTimeMillis();
					}
					if (len < 0)
						throw new EOFException("socket close!");
					else if (len > 0)
						bufferLength += len;
					// A zero-length read loops and reads again; any data leaves the loop and is
					// parsed.
					if (len > 0)
						break;
				}
				processBuffer();

				// Shrinking happens only when nothing is pending, so no unparsed bytes are
				// dropped.
				if (bufferLength == 0 && buffer.length > 5 * 1024)
					buffer = new byte[5 * 1024];
			}

		}
		catch (Throwable ex)
		{
			if (!errored)
				errored = true;

			System.out.println("TTPL, ex1=" + ex.toString());

			ex.printStackTrace();
		}
		System.out.println("PL close()! stop=" + connected + ", this=" + this);

		// Sets the stop flag on every exit path, whether the loop ended normally or by an
		// exception.
		synchronized (this)
		{
			if (!connected)
				connected = true;
		}

		try
		{
			// A connection already stopped is torn down here. Otherwise the connection is put in
			// state 6 and its waiting thread is woken.
			if (connection.stopped)
			{
				connection.closeSocket();

				TT365.connectState = 0;
				ChatManager.sendThread = null;
			}
			else
			{
				synchronized (TT365.stateLock)
				{
					connection.state = 6;
				}
				synchronized (connection)
				{
					connection.notify();
				}
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}

		System.out.println("PL the end!");
	}

}
