/*
 * Holds a chess save's metadata read from disk: loadFrom parses the same 19-byte header and
 * content block that GameLoader reads, storing the two player names and timestamps in labels and
 * timestamps and the data string in label, while pieces and annotations are left for GameLoader to
 * fill. getFileName gives the cache file's name without its extension.
 */
package com.tt365.chess2;

import com.tt365.FileCacheItem;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.RandomAccessFile;

public final class SaveFile extends FileCacheItem
{
	public byte[][]		pieces;
	public Message2[]			annotations;
	
	public SaveFile()
	{
		pieces = null;
		annotations = null;
		// Index 0 holds the black player and 1 the red one, starting as empty strings and zero
		// timestamps.
		labels = new String[2];
		timestamps = new long[2];
		for(int i=0; i 	< labels.length; i++)
		{
			labels[i] = "";
			timestamps[i] = 0;
		}
	}
	
	@Override
	public final String getFileName()
	{
		// Cuts at the first dot, so "game.v2.sav" gives "game"; a null cacheFile is caught and
		// yields "".
		String s = "";
		try
		{
			s = cacheFile.getName();
			int delim = s.indexOf(".");
			if(delim != -1) s = s.substring(0, delim);
		} catch(Throwable e) { e.printStackTrace(); }
		return s;
	}
	
	@Override
	public final void loadFrom(File file)
	{
		RandomAccessFile raf = null;
		try
		{
			raf = new RandomAccessFile(file, "r");
			
			raf.seek(0);
			byte[] header = new byte[19];
			raf.read(header, 0, header.length);
			
			final int blackNameSize = ByteCodec.decodeInt(header, 3);
			final int redNameSize = ByteCodec.decodeInt(header, 7);
			final int dataSize = ByteCodec.decodeInt(header, 11);
			final int annSize = ByteCodec.decodeInt(header, 15);
			// Same bounds as GameLoader.readContent; a rejected header leaves every field
			// unchanged.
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
			label = ByteCodec.decodeUtf8(content, pos, dataSize);
			
			labels = new String[2];
			timestamps = new long[2];
			labels[0] = blackName;
			timestamps[0] = blackTimestamp;
			labels[1] = redName;
			timestamps[1] = redTimestamp;
		} catch(Throwable e) { }
		FileUtil.syncAndClose(raf);
	}
}
