/*
 * Reads the header of a saved game file (result, first side, flags, two player names each with a
 * long value, and a label) and builds a display name from it. The constructor fills six name and
 * long slots with empty values. loadFrom puts the two players in seats 0 and 3, and getFileName
 * reads those seats back in an order set by the first side.
 */
package com.tt365.board2;

import com.tt365.FileCacheItem;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.RandomAccessFile;

public final class GameRecord extends FileCacheItem{
	public MoveEntry[] moveList=null;
	public GameRecord(){
		super.labels=new String[6];
		super.timestamps=new long[6];
		for(int i=0; i<labels.length; i++){
			this.labels[i]="";
			this.timestamps[i]=0;
		}
	}
	@Override
	public final void loadFrom(File f){
		RandomAccessFile raf=null;
		try{
			raf=new RandomAccessFile(f, "r");
			raf.seek(0);
			//头部19字节：结果、先手方、标志，后接四个长度值
			byte[] tmp=new byte[19];
			raf.read(tmp, 0, tmp.length);
			int firstNameLen=ByteCodec.decodeInt(tmp, 3);
			int secondNameLen=ByteCodec.decodeInt(tmp, 7);
			int labelLen=ByteCodec.decodeInt(tmp, 11);
			int count=ByteCodec.decodeInt(tmp, 15);
			// The first name must be 1 to 200 bytes, the other lengths 0 to 200, and the count 0
			// to 5000; anything else ends in the catch below and leaves every field as it was.
			if(firstNameLen<=0 || secondNameLen<0 || labelLen<0 || firstNameLen>200 || secondNameLen>200 || labelLen>200 || count<0 || count>5000){
				FileUtil.syncAndClose(raf);
				throw new Exception();
			}
			this.state=tmp[0];
			this.version=tmp[1];
			this.flags=tmp[2];
			// One read covers the first name, an 8-byte value, the second name, an 8-byte value
			// and the label, in that order.
			tmp=new byte[firstNameLen+8+secondNameLen+8+labelLen];
			raf.seek(19);
			raf.read(tmp, 0, tmp.length);
			String name1=ByteCodec.decodeUtf8(tmp, 0, firstNameLen);
			long ts1=ByteCodec.decodeLong(tmp, firstNameLen);
			int offset=firstNameLen+8;
			String name2=ByteCodec.decodeUtf8(tmp, offset, secondNameLen);
			offset+=secondNameLen;
			long ts2=ByteCodec.decodeLong(tmp, offset);
			offset+=8;
			this.label=ByteCodec.decodeUtf8(tmp, offset, labelLen);
			// Seats other than 0 and 3 are left null here.
			labels=new String[6];
			this.timestamps=new long[6];
			this.labels[0]=name1;
			this.timestamps[0]=ts1;
			this.labels[3]=name2;
			this.timestamps[3]=ts2;
		}
		catch(Throwable t1){}
		FileUtil.syncAndClose(raf);
	}
	@Override
	public final String getFileName(){
		String s="";
		try{
			StringBuffer sb=new StringBuffer();
			// version (the first side) picks which name, seat 0 or 3, comes first. Any other value throws, and an
			// empty name is returned.
			sb.append(labels[version*3]);
			// Example: state 2 with version 0 gives 2-2=0, so the first phrase is used; state 1
			// with version 0 gives the second.
			if(state==1 || state==2){
				if(2-state==version){
					sb.append(" \u5148\u80dc ");
				}
				else{
					sb.append(" \u5148\u8d1f ");
				}
			}
			else if(state==3){
				sb.append(" \u548c ");
			}
			else{
				sb.append(" vs ");
			}
			sb.append(labels[3-version*3]);
			s=sb.toString();
		}
		catch(Throwable t1){}
		return s;
	}
}
