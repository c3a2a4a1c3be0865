/*
 * Builds a ChessGame from a save file on disk. The constructor creates the game, then readContent
 * parses the file's 19-byte header, two player names with timestamps, a data string, a 50-byte
 * piece layout and an optional annotation block, writing the results into both the SaveFile and
 * the game. The game is then given the save and initialized, and its 5-by-12 board is filled from
 * the decoded pieces. Every failure is caught and swallowed, so a bad file leaves fields at their
 * defaults or at whatever was set before the error.
 */
package com.tt365.chess2;

import com.tt365.FileCacheItem;
import com.tt365.Book;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.RandomAccessFile;

public final class GameLoader
{
	public static int		instanceCount		=	0;
	public int			instanceId		= 0;
	/**
	 * These defaults stay when readContent rejects the header; otherwise they take header bytes 0
	 * (state), 2 (flags) and 1 (version).
	 */
	public byte		state		=	4;
	public byte		flags		=	1;
	public byte		version		=	1;
	public ChessGame	game		= null;
	public SaveFile	saveFile		= null;
	
	public GameLoader(FileCacheItem file)
	{
		try
		{
			// A FileCacheItem that is not a SaveFile makes this cast throw into the outer catch
			// before the counter moves.
			saveFile = (SaveFile)file;
			instanceCount++;
			instanceId = instanceCount;
			game = new ChessGame((short)-1, true);
			// readContent fills saveFile.pieces and annotations and sets game.players, version and
			// flags, so it runs before the game gets the save and is initialized.
			readContent(saveFile);
			game.applySave(saveFile);
			game.initialize();
			game.mode = 1;
			for(int i=0; i < game.marks.length; i++) game.marks[i] = false;
			for(int i=0; i < 5; i++)
			{
				for(int j=0; j < 12; j++)
				{
					// If readContent failed, saveFile.pieces is null, the first access throws, and
					// the loader returns with the board as initialize left it.
					try
					{
						game.board[i][j] = saveFile.pieces[i][j];
					} catch(Throwable z) { return; }
				}
			}
		} catch(Throwable e) { e.printStackTrace(); }
	}
	
	/**
	 * Offsets come from the header sizes: header at 0, content at 19, pieces right after the
	 * content, annotations 50 bytes later; any exception stops parsing but keeps earlier
	 * assignments.
	 */
	private void readContent(SaveFile file)
	{
		if(file == null || file.cacheFile == null) return;
		RandomAccessFile raf = null;
		try
		{
			raf = new RandomAccessFile(file.cacheFile, "rw");
			raf.seek(0);
			byte[] header = new byte[19];
			raf.read(header, 0, header.length);
			
			// Bytes 0–2 are state, version and flags; ints at 3, 7, 11 and 15 give the black name,
			// red name, data string and annotation block lengths.
			final int blackNameSize = ByteCodec.decodeInt(header, 3);
			final int redNameSize = ByteCodec.decodeInt(header, 7);
			final int dataSize = ByteCodec.decodeInt(header, 11);
			final int annSize = ByteCodec.decodeInt(header, 15);
			// Black name must be 1–200 bytes, red name and data 0–200, annotations 0–5000;
			// anything else aborts with no fields changed.
			if(blackNameSize <= 0 || redNameSize < 0 || dataSize < 0
			|| blackNameSize > 200 || redNameSize > 200 || dataSize > 200
			|| annSize < 0 || annSize > 5000)
			{
				FileUtil.syncAndClose(raf);
				throw new Exception();
			}
			
			state = header[0];
			version = header[1];
			flags = header[2];
			file.state = header[0];
			file.version = header[1];
			file.flags = header[2];
			
			game.version = header[1];
			game.flags = header[2];
			game.displayVersion = header[1];
			
			// Sizes 6, 4 and 0 give 6+8+4+8+0 = 26 bytes read from offset 19.
			byte[] content = new byte[blackNameSize + 8 + redNameSize + 8 + dataSize];
			raf.seek(19);
			raf.read(content, 0, content.length);
			
			int pos = 0;
			String blackName = ByteCodec.decodeUtf8(content, pos, blackNameSize);
			pos += blackNameSize;
			long blackTimestamp = ByteCodec.decodeLong(content, pos);
			pos += 8;
			String redName = ByteCodec.decodeUtf8(content, pos, redNameSize);
			pos += redNameSize;
			long redTimestamp = ByteCodec.decodeLong(content, pos);
			pos += 8;
			// Decoded but not kept here; SaveFile.loadFrom stores this string as label.
			ByteCodec.decodeUtf8(content, pos, dataSize);
			
			game.players[0] = new Book();
			game.players[0].title = blackName;
			game.players[0].timestamp = blackTimestamp;
			game.players[1] = new Book();
			game.players[1].title = redName;
			game.players[1].timestamp = redTimestamp;
			
			byte[][] qizi = new byte[5][12];
			for(int i=0; i < 5; i++)
				for(int j=0; j < 12; j++)
					qizi[i][j] = 0;
			byte[] bqizi = new byte[50];
			raf.seek(19+blackNameSize+8+redNameSize+8+dataSize);
			raf.read(bqizi, 0, bqizi.length);
			
			// Side 0 fills second-index rows 5 down to 0 and side 1 rows 6 up to 11, 25 bytes
			// each; e.g. bqizi[33] is k=1, offset 8, landing in qizi[0][8].
			for(int k=0,i; k < 2; k++)
			{
				i = 5;
				int s = -1;
				if(k == 1)
				{
					i = 6;
					s = 1;
				}
				qizi[0][i] = bqizi[k*25+0];
				qizi[1][i] = bqizi[k*25+1];
				qizi[2][i] = bqizi[k*25+2];
				qizi[3][i] = bqizi[k*25+3];
				qizi[4][i] = bqizi[k*25+4];
				qizi[0][i+s] = bqizi[k*25+5];
				qizi[2][i+s] = bqizi[k*25+6];
				qizi[4][i+s] = bqizi[k*25+7];
				qizi[0][i+s*2] = bqizi[k*25+8];
				qizi[1][i+s*2] = bqizi[k*25+9];
				qizi[3][i+s*2] = bqizi[k*25+10];
				qizi[4][i+s*2] = bqizi[k*25+11];
				qizi[0][i+s*3] = bqizi[k*25+12];
				qizi[2][i+s*3] = bqizi[k*25+13];
				qizi[4][i+s*3] = bqizi[k*25+14];
				qizi[0][i+s*4] = bqizi[k*25+15];
				qizi[1][i+s*4] = bqizi[k*25+16];
				qizi[2][i+s*4] = bqizi[k*25+17];
				qizi[3][i+s*4] = bqizi[k*25+18];
				qizi[4][i+s*4] = bqizi[k*25+19];
				qizi[0][i+s*5] = bqizi[k*25+20];
				qizi[1][i+s*5] = bqizi[k*25+21];
				qizi[2][i+s*5] = bqizi[k*25+22];
				qizi[3][i+s*5] = bqizi[k*25+23];
				qizi[4][i+s*5] = bqizi[k*25+24];
			}
			file.pieces = qizi;
			System.out.println("readContent qizi is:");
			for(int j=0; j < qizi[0].length; j++)
				System.out.println(qizi[0][j]+","+qizi[1][j]+","+qizi[2][j]+","+qizi[3][j]+","+qizi[4][j]);
			// Layout is a 2-byte count, then per entry a command byte, a 2-byte length and the
			// payload; an entry running past annSize makes arraycopy throw.
			byte[] bann = new byte[annSize];
			if(annSize > 0)
			{
				raf.seek(19+blackNameSize+8+redNameSize+8+dataSize+50);
				raf.read(bann, 0, bann.length);
				int annNum = ByteCodec.decodeShort(bann, 0);
				int k = 2;
				if(annNum > 0)
				{
					file.annotations = new Message2[annNum];
					for(int j=0; j < annNum; j++)
					{
						Message2 ann = new Message2();
						ann.command = bann[k++];
						int annLen = ByteCodec.decodeShort(bann, k);
						k += 2;
						if(annLen > 0)
						{
							byte[] data = new byte[annLen];
							System.arraycopy(bann, k, data, 0, annLen);
							ann.payload = data;
							k += annLen;
						}
						file.annotations[j] = ann;
					}
				}
			}
			// Reached only when every step above succeeded.
			file.data = null;
		} catch(Throwable e) { }
		FileUtil.syncAndClose(raf);
	}
}
