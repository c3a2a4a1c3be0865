/*
 * Builds a playback GameScreen from a SavedGame's cache file. The constructor creates the screen,
 * then calls loadRecord before setPlayback, initBoard, startTimer and resetClocks, so the board
 * starts from the loaded header, players and moves. loadRecord reads a 19-byte header, then the
 * two player names with their timestamps and a label, then a body of clock times and move records.
 * Any failure while reading sets record.data to null and leaves the fields filled so far in place.
 */
package com.tt365.game2;

import com.tt365.Book;
import com.tt365.FileCacheItem;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.RandomAccessFile;

/**
 * 回顾用的对弈记载。
 */
public final class RecordLoader {

	/**
	 * Shared across all instances; each constructor increments it and takes the new value, so
	 * instanceId starts at 1.
	 */
	public static int instanceCount = 0;
	public int instanceId = 0;
	public byte result = 0;
	public byte variant = 1;
	public byte firstLead = 1;
	
	public GameScreen game = null;
	public SavedGame record = null;
		
	public RecordLoader(FileCacheItem fileItem) {
		record = (SavedGame)fileItem;
		
		instanceCount ++;
		this.instanceId = instanceCount;
		
		game = new GameScreen((short)-1, true);
		loadRecord(record);
		game.setPlayback(record);
		game.initBoard();
		game.startTimer();
		game.resetClocks(false);
	}
	
	private void loadRecord(SavedGame record){
		if(record == null){
			return;
		}
		if(record.cacheFile == null){
			return;
		}
		
		RandomAccessFile raf = null;
		try{
			raf = new RandomAccessFile(record.cacheFile, "rw");
			
			raf.seek(0);
			
			// 读取第一个块，存各个盒子的大小。
			byte[] buf_data = new byte[19];
			// Header layout: byte 0 result, byte 1 first lead, byte 2 variant, then 4-byte ints at
			// offsets 3, 7, 11 and 15 giving the sizes of the first name, second name, label and
			// body.
			raf.read(buf_data, 0, buf_data.length);
						
			result = buf_data[0];
			firstLead = buf_data[1];
			variant = buf_data[2];
		    
		    record.state = buf_data[0];
		    record.version = buf_data[1];
		    record.flags = buf_data[2];
		    
		    // firstPlayer and activePlayer both come from header byte 1, and currentPlayer comes
		    // from byte 2.
		    game.firstPlayer = buf_data[1];
		    game.currentPlayer = buf_data[2];
		    game.activePlayer = firstLead;
		    
		    int size_start = ByteCodec.decodeInt(buf_data, 3);
		    int size_second = ByteCodec.decodeInt(buf_data, 7);
		    int size_label = ByteCodec.decodeInt(buf_data, 11);
		    int size_book = ByteCodec.decodeInt(buf_data, 15);
		    
		    // The first name must be non-empty, names and label may not exceed 200 bytes, and the
		    // body is limited to 0..5000 bytes; any breach throws into the catch below.
		    if(size_start <= 0 || size_second < 0 || size_label < 0){
		    	FileUtil.syncAndClose(raf);
		    	throw new Exception();
		    }
		    if(size_start > 200
		    		||size_second > 200
		    		||size_label > 200
		    		||size_book < 0
		    		||size_book > 5000){
		    	FileUtil.syncAndClose(raf);
		    	throw new Exception();
		    }
		    
		    // Each name is followed by an 8-byte timestamp; for example, sizes 6, 4 and 0 give
		    // 6+8+4+8+0 = 26 bytes read from offset 19.
		    buf_data = new byte[size_start+8+size_second+8+size_label];
		    
		    raf.seek(19);
		    raf.read(buf_data, 0, buf_data.length);

		    int offset_lock = 0;
		    
		    String label_start = ByteCodec.decodeUtf8(buf_data, offset_lock, size_start);
		    offset_lock += size_start;
		    long time_start = ByteCodec.decodeLong(buf_data, offset_lock);
		    offset_lock += 8;

		    String label_second = ByteCodec.decodeUtf8(buf_data, offset_lock, size_second);
		    offset_lock += size_second;
		    long time_second = ByteCodec.decodeLong(buf_data, offset_lock);
		    offset_lock += 8;

		    // The label is decoded here but its value is not kept.
		    ByteCodec.decodeUtf8(buf_data, offset_lock, size_label);
			
			game.players[0] = new Book();
			game.players[0].title = label_start;
			game.players[0].timestamp = time_start;
			
			game.players[1] = new Book();
			game.players[1].title = label_second;
			game.players[1].timestamp = time_second;
			
			// 阅读记录主体。
			byte[] buf_body = new byte[size_book+16];
			
			if(size_book > 0){
				// The body starts right after the name block, which is offset 45 with the example
				// sizes above.
				raf.seek(19+size_start+8+size_second+8+size_label);
				raf.read(buf_body, 0, buf_body.length);
				
				offset_lock = 0;
				
				// The first 16 body bytes are four ints interleaved by index: firstTimes[0],
				// secondTimes[0], firstTimes[1], secondTimes[1].
				for(int i=0; i<2; i++){
					record.firstTimes[i] = ByteCodec.decodeInt(buf_body, offset_lock);
					offset_lock += 4;
					record.secondTimes[i] = ByteCodec.decodeInt(buf_body, offset_lock);
					offset_lock += 4;
				}
			    
			    // The count is read from fixed offset 16, just after the four ints, which moves
			    // offset_lock from 16 to 18.
			    int movesLen = ByteCodec.decodeShort (buf_body, 4*4);// 此棋谱里，总共有几个棋步。
			    offset_lock += 2;
			    
			    System.out.println("mvsz="+movesLen);
			    
			    if(movesLen < 0)movesLen = 0;
			    
			    record.moves = new MoveRecord[movesLen];
				
				int len_label, len_pieces;
				MoveRecord moveRecord;
				
			    // Each move is 1 code byte, a 2-byte label length, the label, a 2-byte piece
			    // count, then an x byte and a y byte per piece; a 3-byte label with 2 pieces takes
			    // 1+2+3+2+4 = 12 bytes. With a count of 0, xs and ys stay null.
			    for(int i=0; i<movesLen; i++){
			    	moveRecord = new MoveRecord();
			    	
			    	moveRecord.code = buf_body[offset_lock];
			    	offset_lock += 1;
			    	len_label = ByteCodec.decodeShort(buf_body, offset_lock);
			    	offset_lock += 2;
					moveRecord.label = new byte[len_label];
					System.arraycopy(buf_body, offset_lock, moveRecord.label, 0, len_label);
					offset_lock += len_label;
					len_pieces = ByteCodec.decodeShort (buf_body, offset_lock);
			    	offset_lock += 2;
			    	if(len_pieces > 0){
			    		moveRecord.xs = new byte[len_pieces];
			    		moveRecord.ys = new byte[len_pieces];
						
				    	for(int k=0; k<len_pieces; k++){
				    		moveRecord.xs[k] = buf_body[offset_lock];
				    		offset_lock += 1;
				    		moveRecord.ys[k] = buf_body[offset_lock];
				    		offset_lock += 1;
				    	}
			    	}
				    
			    	record.moves[i] = moveRecord;
			    }
		    }
		}catch(Throwable e){
			record.data = null;
			e.printStackTrace();
		}
	    // Runs after the catch too, so the file is closed on both success and failure.
	    FileUtil.syncAndClose(raf);
	}
}
