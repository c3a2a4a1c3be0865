/*
 * A cached saved game holding the two players' labels and timestamps, the parsed moves, and the
 * clock times. loadFrom reads only the 19-byte header and the name block, in the same layout
 * RecordLoader reads, and leaves moves and times for RecordLoader to fill. getFileName builds a
 * title from the labels, using version as the first mover's index and state as the result.
 */
package com.tt365.game2;

import android.util.Log;

import com.tt365.FileCacheItem;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * 保存在文件夹里的对弈记载（局）。
 */
public final class SavedGame extends FileCacheItem{
	
	public MoveRecord[] moves = null;// 保存着的每一个棋步的信息。

	/**
	 * Filled by RecordLoader from the first four ints of the body, interleaved by index.
	 */
	public int[] firstTimes = new int[2];
	public int[] secondTimes = new int[2];
	
	public SavedGame(){
		super();
		
		// Empty labels and zero timestamps let getFileName produce a title before loadFrom has
		// run.
		labels = new String[2];
		timestamps = new long[2];
		for(int i=0; i<labels.length; i++){
			labels[i] = "";
			timestamps[i] = 0l;
		}
	}

	/**
	 * 由对局双方的名称和结果拼出标题。
	 * @return
	 */
	@Override
	public final String getFileName(){
		try{
			String firstLead = "";
			Log.i("KKK", "getTitle! firstLead="+version+", result="+state);
			StringBuffer kp = new StringBuffer();
			// version indexes the first mover's label and 1-version the other one; a version
			// outside 0..1 throws, and the method returns an empty string.
			kp.append(labels[version]);
			Log.i("KKK", "users["+version+"]="+labels[version]);
			if(this.state == 1 || this.state == 2){
			    // The win text appears when state 1 comes with version 1, or state 2 with version
			    // 0; for example, state 2 and version 0 gives "黑先胜", while state 2 and version 1
			    // gives "黑先负".
			    if(2 - this.state == version){
					kp.append(" 黑先胜 ");
				}else{
					kp.append(" 黑先负 ");
				}
			}else if(this.state == 3){
			    kp.append(" 和 ");
			}else{
			    kp.append(" vs ");
			}
				    						    
			firstLead = kp.append(labels[1-version]).toString();
			return firstLead;
		}catch(Throwable t){
			t.printStackTrace();
			return "";
		}
	}
	
	@Override
	public final void loadFrom(File cacheFile){
		RandomAccessFile raf = null;
		try{
			raf = new RandomAccessFile(cacheFile, "r");
			// 读取第一个块，存各个盒子的大小。
			raf.seek(0);

			byte[] buf_data = new byte[19];
			raf.read(buf_data, 0, buf_data.length);

			this.state = buf_data[0];// 对局的结果。
			this.version = buf_data[1];
			this.flags = buf_data[2];

			int size_start = ByteCodec.decodeInt(buf_data, 3);
			int size_second = ByteCodec.decodeInt(buf_data, 7);
			int size_label = ByteCodec.decodeInt(buf_data, 11);
			int size_book = ByteCodec.decodeInt(buf_data, 15);

			// Same limits as RecordLoader; the throw falls into the empty catch, which keeps the
			// fields set so far.
			if (size_start <= 0 || size_second < 0 || size_label < 0) {
				FileUtil.syncAndClose(raf);
				throw new Exception();
			}
			if (size_start > 200 || size_second > 200 || size_label > 200 || size_book < 0 || size_book > 5000) {
				FileUtil.syncAndClose(raf);
				throw new Exception();
			}

			buf_data = new byte[size_start + 8 + size_second + 8 + size_label];

			raf.seek(19);
			raf.read(buf_data, 0, buf_data.length);

			int offset_lock = 0;

			String label_start = ByteCodec.decodeUtf8(buf_data, offset_lock, size_start);
			// Offsets are summed from the sizes each time, so offset_lock stays 0 throughout.
			long time_start = ByteCodec.decodeLong(buf_data, offset_lock + size_start);
			String label_second = ByteCodec.decodeUtf8(buf_data, offset_lock + size_start + 8, size_second);
			long time_second = ByteCodec.decodeLong(buf_data, offset_lock + size_start + 8 + size_second);

			// Unlike RecordLoader, this keeps the decoded label.
			label = ByteCodec.decodeUtf8(buf_data, offset_lock + size_start + 8 + size_second + 8, size_label);

			labels = new String[2];
			timestamps = new long[2];
			labels[0] = label_start;
			timestamps[0] = time_start;
			labels[1] = label_second;
			timestamps[1] = time_second;
		} catch (Throwable e) {
		}
		FileUtil.syncAndClose(raf);
	}
}
