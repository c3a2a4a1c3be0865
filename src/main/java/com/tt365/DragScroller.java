/*
 * Buffers the points of one drag and replays them on its own thread to a ListActionListener, so
 * scrolling happens outside the touch handler. A caller starts a drag with beginSession, then
 * feeds points through addPoint under this object's lock. When the release is fast enough,
 * addPoint replaces it with a run of synthetic friction points that carry the motion on. run waits
 * on the same monitor, takes points from lastDragPoint up to dragPointCount, and merges points
 * that are close in time. It hands each point to the listener, and after a fling it calls
 * layoutTopBox once.
 */
package com.tt365;

import com.tt365.util.Layout;

public final class DragScroller extends Thread{
	static final int ACTION_DOWN = 0;
	static final int ACTION_UP = 2;
	static final int ACTION_FRICTION = 3;
	static final int ACTION_FLING_START = 4;
	static final int ACTION_FLING = 5;
	/**
	 * run's loop reads this without the lock; requestStop sets it and then notifies, so a pending
	 * wait() returns and the loop can exit.
	 */
	public boolean stopRequested = false;
	/**
	 * Points in arrival order: index holds ms since the press, left/top the position, width/height
	 * the step from the previous point. Only slots below dragPointCount are valid.
	 */
	public Layout[] dragPoints = new Layout[10];
	/**
	 * Next slot run will hand out; points below it have already been delivered.
	 */
	public int lastDragPoint = 0;
	public int dragPointCount = 0;
	/**
	 * Set once any point other than a press arrives; run delivers nothing while it is false.
	 */
	public boolean hasDragPoints = false;
	/**
	 * 1 is horizontal and 2 is vertical; any other value, such as the 3 that beginSession sets,
	 * never produces a fling.
	 */
	public int dragAxis = 3;
	public ListActionListener actionListener = null;
	
	public DragScroller(){
		stopRequested = false;
	}
	
	public final void requestStop(){
		try{
			stopRequested = true;
			synchronized(this) {
				notifyAll();
			}
		}catch(Throwable error){
		}
	}
	
	public final void setAxis(int axis){
		synchronized(this){
			dragAxis = axis;
		}
	}
	
	public final void addPoint(Layout event){
		synchronized(this){
			// Past 2000 slots the point is logged and dropped instead of growing the buffer
			// further.
			if(dragPoints.length>2000){
				TT365.mainView.log("???, DragScroller, addADPoint, dragPoints.length=" + dragPoints.length);
			}
			else{
				Layout[] moveEvents = null;
				// A release either becomes a fling, which is expanded into friction points below,
				// or is stored as a single ACTION_FLING point.
				if(event.flags==DragScroller.ACTION_UP){
					int xVelocity = 0;
					int yVelocity = 0;
					int timeStamp = 0;
					boolean fling = false;
					if(dragPointCount>=2){
						// Walk back to the oldest point still within 100 ms of the release. E.g.
						// with points at 0, 80, 150, 190 and a release at 230, head stops at 150,
						// because the point before it is 150 ms older.
						int head = dragPointCount-1;
						while(head>0 && event.index-dragPoints[head-1].index<100){
							head--;
						}
						if(dragAxis==1){
							int i1 = event.left-dragPoints[head].left;
							// Only a move of more than two line heights over that window counts as
							// a fling, and the whole distance becomes the per-step velocity.
							if((i1<0 ? 0-i1 : i1)> BaseView.lineHeight*2){
								fling = true;
								timeStamp = event.index - dragPoints[head].index;
								xVelocity = event.left-dragPoints[head].left;
							}
						}
						else if(dragAxis==2){
							int i2 = event.top-dragPoints[head].top;
							if((i2<0 ? 0-i2 : i2)> BaseView.lineHeight*2){
								fling = true;
								timeStamp = event.index - dragPoints[head].index;
								yVelocity = event.top-dragPoints[head].top;
							}
						}
					}
					//记录的时间间隔在100ms以内才惯性运动
					if(fling && timeStamp<=100 && timeStamp>=0){
						// timeStamp is 0..100, so count runs from 15 down to 11; e.g. timeStamp 50
						// gives 1 + 300/25 = 13 friction points.
						final int DRAG_INTERVAL = 25;
						final int END_TIME = 350;
						int count = 1 + (END_TIME - timeStamp)/DRAG_INTERVAL;
						moveEvents = new Layout[count];
						if(dragAxis==1){
							// Steps start from the last stored point. The width run delivers is
							// v/4 and v/2 for the first two steps, v in the middle and v/2 and v/4
							// for the last two, so the motion ramps up and back down.
							int left = dragPoints[dragPointCount-1].left;
							if(count>=2){
								int i1 = xVelocity/2;
								left += i1; //起步
								moveEvents[0] = new Layout();
								moveEvents[0].left = left;
								moveEvents[0].width = xVelocity/4;
								moveEvents[0].flags = DragScroller.ACTION_FRICTION;
								left += xVelocity/2;
								moveEvents[1] = new Layout();
								moveEvents[1].left = left;
								moveEvents[1].width = xVelocity/2;
								moveEvents[1].flags = DragScroller.ACTION_FRICTION;
							}
							for(int x=2; x<count-2; x++){
								left += xVelocity;
								moveEvents[x] = new Layout();
								moveEvents[x].left = left;
								moveEvents[x].width = xVelocity;
								moveEvents[x].flags = DragScroller.ACTION_FRICTION;
							}
							//收尾
							if(count>=2){
								left += xVelocity/2;
								moveEvents[count-2] = new Layout();
								moveEvents[count-2].left = left;
								moveEvents[count-2].width = xVelocity/2;
								moveEvents[count-2].flags = DragScroller.ACTION_FRICTION;
								left += xVelocity/2;
								moveEvents[count-1] = new Layout();
								moveEvents[count-1].left = left;
								moveEvents[count-1].width = xVelocity/4;
								moveEvents[count-1].flags = DragScroller.ACTION_FRICTION;
							}
						}
						else if(dragAxis==2){
							// Same ramp as the horizontal case, applied to top and height.
							int top = dragPoints[dragPointCount-1].top;
							if(count>=2){
								int halfStep = yVelocity/2;
								top += halfStep; //起步
								moveEvents[0] = new Layout();
								moveEvents[0].top = top;
								moveEvents[0].height = yVelocity/4;
								moveEvents[0].flags = DragScroller.ACTION_FRICTION;
								top += yVelocity/2;
								moveEvents[1] = new Layout();
								moveEvents[1].top = top;
								moveEvents[1].height = yVelocity/2;
								moveEvents[1].flags = DragScroller.ACTION_FRICTION;
							}
							for(int y=2; y<count-2; y++){
								top += yVelocity;
								moveEvents[y] = new Layout();
								moveEvents[y].top = top;
								moveEvents[y].height = yVelocity;
								moveEvents[y].flags = DragScroller.ACTION_FRICTION;
							}
							//收尾
							if(count>=2){
								top += yVelocity/2;
								moveEvents[count-2] = new Layout();
								moveEvents[count-2].top = top;
								moveEvents[count-2].height = yVelocity/2;
								moveEvents[count-2].flags = DragScroller.ACTION_FRICTION;
								top += yVelocity/2;
								moveEvents[count-1] = new Layout();
								moveEvents[count-1].top = top;
								moveEvents[count-1].height = yVelocity/4;
								moveEvents[count-1].flags = DragScroller.ACTION_FRICTION;
							}
						}
					}
					else{
						// A slow or short release is kept as a normal point, tagged ACTION_FLING
						// so run still calls layoutTopBox after delivering it.
						event.flags = DragScroller.ACTION_FLING;
					}
				}
				int moveEventCount = 1;
				if(moveEvents!=null){
					moveEventCount = moveEvents.length;
				}
				// Grow with 10 spare slots so the whole batch fits after one copy.
				if(dragPointCount + moveEventCount>dragPoints.length){
					Layout[] events = new Layout[moveEventCount + dragPoints.length + 10];
					System.arraycopy(dragPoints, 0, events, 0, dragPointCount);
					dragPoints = events;
				}
				if(moveEvents==null){
					if(dragPointCount>0){
						//调整移动的距离、位移量
						event.width = event.left - dragPoints[dragPointCount-1].left;
						event.height = event.top - dragPoints[dragPointCount-1].top;
					}
					dragPoints[dragPointCount] = event;
					dragPointCount++;
				}
				else{
					// The release itself is not stored; the last friction point is retagged
					// ACTION_FLING_START and takes its place for run.
					for(int x=0; x<moveEvents.length; x++){
						dragPoints[dragPointCount] = moveEvents[x];
						if(x==moveEvents.length-1){
							dragPoints[dragPointCount].flags = DragScroller.ACTION_FLING_START;
						}
						dragPointCount++;
					}
				}
				if(event.flags!=DragScroller.ACTION_DOWN){
					hasDragPoints = true;
				}
				// notify wakes one thread waiting on this object. A lone press leaves
				// hasDragPoints false, so run stays asleep until movement arrives.
				if(hasDragPoints){
					notify();
				}
			}
		}
	}
	
	/**
	 * Resets the buffer for a new drag and installs the listener, returning whether the previous
	 * session held any non-press point. A buffer grown past 20 slots is replaced by a fresh
	 * 20-slot array.
	 */
	public final boolean beginSession(ListActionListener listener){
		boolean handled = false;
		synchronized(this){
			handled = hasDragPoints;
			hasDragPoints = false;
			lastDragPoint = 0;
			dragPointCount = 0;
			dragAxis = 3;
			if(dragPoints.length>20){
				dragPoints = new Layout[20];
			}
			actionListener = listener;
		}
		return handled;
	}
	
	@Override
	public final void run(){
		while(!stopRequested){
			try{
				synchronized(this){
					// With points still queued, wake at least every 100 ms to drain them even
					// without a notify; otherwise block until addPoint or requestStop notifies.
					// The first delivery needs two points because slot 0 is the press.
					if(hasDragPoints && dragPointCount>lastDragPoint && (lastDragPoint!=0 || dragPointCount>=2)){
						wait(100);
					}
					else{
						wait();
					}
				}
			}catch(Throwable error){
			}
			// A failure anywhere in this pass is printed, and the outer loop goes back to waiting.
			try{
				boolean hasFling = false;
				while(true){
					Layout point = null;
					synchronized(this){
						// Stop draining once nothing new is queued. The lock is held only while
						// picking a point, never during the listener call.
						if(!hasDragPoints ||  dragPointCount<=lastDragPoint  || (lastDragPoint==0 && dragPointCount<2)){
							break;
						}
						// Slot 0 is the press and has no delta, so the first delivery is slot 1
						// and the cursor jumps to 2.
						if(lastDragPoint==0){
							point = dragPoints[1];
							lastDragPoint = 2;
						}
						else{
							point = dragPoints[lastDragPoint++];
							//50ms内点重合，合成一个点
							int startTime = point.index;
							int totalX = point.width;
							int totalY = point.height;
							// Merging applies only while points have flags below ACTION_FRICTION,
							// so friction and fling points are never merged. E.g. deltas 4 and 6
							// at 10 ms and 40 ms after a point with delta 3 arrive as one point of
							// 13.
							while(lastDragPoint<dragPointCount 
									&& point.flags<3 && ((dragPoints[lastDragPoint].flags<3) 
											&& (dragPoints[lastDragPoint].index-startTime<50))){
								totalX += dragPoints[lastDragPoint].width;
								totalY += dragPoints[lastDragPoint].height;
								point = dragPoints[lastDragPoint++];
							}
							point.width = totalX;
							point.height = totalY;
						}
						if(point.flags==ACTION_FLING_START || point.flags==ACTION_FLING){
							hasFling = true;
						}
					}
					if(actionListener!=null){
						int previousState;
						try{
							// The listener runs with TT365 state 4; afterwards the previous state
							// goes to signalWaiters, or 0 if setState threw.
							previousState = TT365.setState(4);
							try{actionListener.onItemAction(point, dragAxis);}catch(Throwable error){}
						}catch(Throwable error){
							previousState = 0;
						}
						TT365.signalWaiters(previousState);
						// Each friction step pauses 50 ms plus the 5 ms below, so 13 steps spread
						// a fling over roughly 0.7 s.
						if(point.flags==ACTION_FRICTION){
							try{
								Thread.sleep(50);
							}catch(Throwable error){}
						}
					}
					try{
						if(actionListener!=null) {
							Thread.sleep(5);
						} else {
							Thread.sleep(1);
						}
					}catch(Throwable error){
					}
				}
				// After a pass that delivered a fling point, layoutTopBox runs once under the same
				// state switch.
				if(actionListener!=null && hasFling){
					int previousState;
					try{
						previousState = TT365.setState(4);
						try{actionListener.layoutTopBox();}catch(Throwable error){}
					}catch(Throwable error){
						previousState = 0;
					}
					TT365.signalWaiters(previousState);
				}
			}catch(Throwable error){
				try{
					error.printStackTrace();
				}catch(Throwable error1){error1.printStackTrace();}
			}
		}
	}
}
