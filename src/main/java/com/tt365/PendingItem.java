/*
 * Plain data holder for one queued item: text, timing, retries, error code, sequence, payload
 * cursor and sent flag.
 */
package com.tt365;

import com.tt365.util.FrameCursor;

public final class PendingItem {

	public String text="";  
	public long time=0L;    
	public int delay=1000;  
	public int retries=0;   
	public int errorCode=0; 
	public int sequence=0;  
	public FrameCursor payload=null;
	public boolean sent=false; 

	public PendingItem() {}

}
