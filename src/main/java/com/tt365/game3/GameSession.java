/*
 * Loads a cached game file into a new ChessGame board. The header sets the side and result fields,
 * the two labels with their timestamps become Book players, and the move section fills the
 * record's times and MoveRecord list. Each session takes the next value of a static counter as its
 * id.
 */
package com.tt365.game3;

import com.tt365.FileCacheItem;
import com.tt365.Book;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.RandomAccessFile;

/**
 * The game session.
 */
public final class GameSession {
	/**
	 * The instance count.
	 */
	public static int instanceCount = 0;
	/**
	 * The session id.
	 */
	public int sessionId = 0;
	/**
	 * The game state.
	 */
	public byte version = 0;
	/**
	 * Side to move first.
	 */
	public byte firstMove = 1;
	/**
	 * Game result.
	 */
	public byte result = 1;
	/**
	 * The board model.
	 */
	public ChessGame board = null;
	/**
	 * The game record.
	 */
	public GameRecord record = null;

	/**
	 * Constructs session.
	 * 
	 * @param r game record from file cache.
	 */
	public GameSession(FileCacheItem r) {
		super();
		record = (GameRecord) r;
		instanceCount++;
		sessionId = instanceCount;
		board = new ChessGame((short) -1, true);
		// The board must exist first because loading writes its players and side fields, and the
		// record is complete by the time it is handed to setPageData.
		loadRecord(record);
		board.setPageData(record);
		board.layoutTopBox();
		board.resetGame(false);
	}

	/**
	 * Loads record file.
	 * 
	 * @param rec record in data structure.
	 */
	private void loadRecord(GameRecord rec) {
		if (rec == null || rec.cacheFile == null) {
			return;
		}
		RandomAccessFile in = null;
		try {
			in = new RandomAccessFile(rec.cacheFile, "rw");
			in.seek(0);
			byte[] hd = new byte[19];
			in.read(hd, 0, hd.length);
			// Byte 0 goes to version and the record's state; byte 1 goes to result, the record's
			// version, currentPlayer and activeSide; byte 2 goes to firstMove, the record's flags
			// and currentSide.
			version = hd[0];
			result = hd[1];
			firstMove = hd[2];
			rec.state = hd[0];
			rec.version = hd[1];
			rec.flags = hd[2];
			board.currentPlayer = hd[1];
			board.currentSide = hd[2];
			board.activeSide = result;
			int n1 = ByteCodec.decodeInt(hd, 3);
			int n2 = ByteCodec.decodeInt(hd, 7);
			int n3 = ByteCodec.decodeInt(hd, 11);
			int n4 = ByteCodec.decodeInt(hd, 15);
			if (n1 <= 0 || n2 < 0 || n3 < 0 || n1 > 200 || n2 > 200 || n3 > 200 || n4 < 0 || n4 > 5000) {
				FileUtil.syncAndClose(in);
				throw new Exception();
			}
			byte[] bs = new byte[n1 + 8 + n2 + 8 + n3];
			in.seek(19);
			in.read(bs, 0, bs.length);
			String s = ByteCodec.decodeUtf8(bs, 0, n1);
			int x = n1;
			long t = ByteCodec.decodeLong(bs, x);
			board.players[0] = new Book();
			board.players[0].title = s;
			board.players[0].timestamp = t;
			x += 8;
			s = ByteCodec.decodeUtf8(bs, x, n2);
			x += n2;
			t = ByteCodec.decodeLong(bs, x);
			board.players[1] = new Book();
			board.players[1].title = s;
			board.players[1].timestamp = t;
			x += 8;
			ByteCodec.decodeUtf8(bs, x, n3);
			byte[] cs = new byte[16 + n4];
			if (n4 > 0) {
				// The move section starts after the header and all three labels, and it is read
				// only when its length is positive.
				in.seek(19 + n1 + 8 + n2 + 8 + n3);
				in.read(cs, 0, cs.length);
				x = 0;
				for (int i = 0; i < 2; i++) {
					rec.startTimes[i] = ByteCodec.decodeInt(cs, x);
					x += 4;
					rec.endTimes[i] = ByteCodec.decodeInt(cs, x);
					x += 4;
				}
				// Two start/end int pairs fill 16 bytes, then a short move count follows, so x
				// becomes 18; a negative count is treated as zero.
				short k = ByteCodec.decodeShort(cs, 16);
				x += 2;
				if (k < 0) {
					k = 0;
				}
				rec.moves = new MoveRecord[k];
				for (int i = 0; i < k; i++) {
					MoveRecord ph = new MoveRecord();
					// Each move is a kind byte, a short name length and the name, then a short
					// point count and that many interleaved x,y bytes. Kind, name length 2 and one
					// point take 9 bytes; with no points, xs and ys stay null.
					ph.kind = cs[x++];
					short p = ByteCodec.decodeShort(cs, x);
					x += 2;
					ph.name = new byte[p];
					System.arraycopy(cs, x, ph.name, 0, p);
					x += p;
					short m = ByteCodec.decodeShort(cs, x);
					x += 2;
					if (m > 0) {
						ph.xs = new byte[m];
						ph.ys = new byte[m];
						for (int j = 0; j < m; j++) {
							ph.xs[j] = cs[x++];
							ph.ys[j] = cs[x++];
						}
					}
					rec.moves[i] = ph;
				}
			}
		} catch (Throwable ex) {
			// On any failure the data field is cleared, and moves may be only partly filled.
			rec.data = null;
			ex.printStackTrace();
		}
		FileUtil.syncAndClose(in);
	}
}
