/*
 * Runs a background thread that passes Layout events from a growable array to a ScrollListener,
 * delivering only the newest one each time. enqueue appends under the object's monitor and
 * notifies. run waits on that monitor until an event past MAILBOX_LAST_HANDLE_INDEX exists, takes
 * the tail, marks it handled and calls the target outside the lock. reset lets pending events
 * drain briefly, then clears the counters and swaps the target; halt ends the loop.
 */
package com.tt365;

import com.tt365.util.Layout;

/**
 * 事件分发器类：模拟事件分发器机制。
 * 有专门的数据队列，每次只处理队尾的最新事件。
 * 
 */
public final class EventDispatcher extends Thread {
	/**
	 * 终止信号：为true时线程退出循环
	 */
	public boolean terminate = false;
	/**
	 * 事件队列
	 */
	public Layout[] MAILBOX = new Layout[10];
	/**
	 * 最近一次处理的事件下标
	 */
	public int MAILBOX_LAST_HANDLE_INDEX = -1;
	/**
	 * 队列中已有事件的数量
	 */
	public int MAILBOX_FRESH = 0;
	/**
	 * 上限值：由setLimit设置
	 */
	public int MAILBOX_MAX = 3;
	
	/**
	 * 被通知对象引用。
	 */
	public ScrollListener target = null;

	/**
	 * 构造函数
	 */
	public EventDispatcher() {
		terminate = false;
	}
	
	/**
	 * 结束线程
	 */
	public final void halt() {
		// terminate is set before the notify so a run loop parked in wait() wakes, finishes its
		// pass and then fails the while test.
		try {
			this.terminate = true;
			synchronized (this) {
				this.notifyAll();
			}
		} catch (Throwable ignore) {
		}
	}
	
	/**
	 * 设置上限值。
	 * @param max int 
	 */
	public final void setLimit(int max) {
		synchronized (this) {
			this.MAILBOX_MAX = max;
		}
	}
	
	/**
	 * 重置队列并更换被通知对象；若仍有未处理的事件，先唤醒处理线程并最多等待五次。
	 */
	public final void reset(ScrollListener scroller) {
		boolean waiting = false;
		try {
			synchronized (this) {
				// Pending means the tail is not handled yet, e.g. MAILBOX_FRESH 3 with
				// MAILBOX_LAST_HANDLE_INDEX 1; notify wakes run to deliver it.
				if(MAILBOX_FRESH > 0 && MAILBOX_LAST_HANDLE_INDEX < MAILBOX_FRESH - 1) {
					waiting = true;
					this.notify();
				}
			}
		} catch (Throwable ignore) {
		}
		if(waiting) {
			int retryCount = 0;
			// Each wait lasts up to 100 ms, so reset blocks about half a second at most before
			// discarding whatever is still pending.
			while(waiting && retryCount < 5) {
				try {
					synchronized (this) {
						if(MAILBOX_FRESH > 0 && MAILBOX_LAST_HANDLE_INDEX < MAILBOX_FRESH - 1) {
							this.wait(100);
						} else {
							waiting = false;
						}
						retryCount++;
					}
				} catch (Throwable ignore) {
					break;
				}
			}
		}
		
		try {
			synchronized (this) {
				MAILBOX_LAST_HANDLE_INDEX = -1;
				MAILBOX_FRESH = 0;
				// An array grown past 20 slots is swapped for an empty 20-slot one; a smaller one
				// is kept and its old entries are overwritten by later enqueues.
				if(MAILBOX.length > 20) {
					MAILBOX = new Layout[20];
				}
				this.target = scroller;
			}
		} catch (Throwable ignore) {
		}
	}
	
	/**
	 * 加入队列末尾；队列容量超过100且已满时，从队首重新开始存放
	 * @param e Layout 事件
	 */
	public final void enqueue(Layout e) {
		try {
			synchronized (this) {
				// Capacity grows by 11 per step (10, 21, 32 … 98, 109). Once it passes 100 and is
				// full, the queue restarts from index 0, since only the newest event is delivered.
				if(MAILBOX.length > 100 && MAILBOX_FRESH + 1 > MAILBOX.length) {
					MAILBOX_FRESH = 0;
					MAILBOX_LAST_HANDLE_INDEX = -1;
				}
				if (MAILBOX_FRESH + 1 > MAILBOX.length) {
					Layout[] nbuff = new Layout[MAILBOX.length + 1 + 10];
					System.arraycopy(MAILBOX, 0, nbuff, 0, MAILBOX_FRESH);
					MAILBOX = nbuff;
				}
				MAILBOX[MAILBOX_FRESH] = e;
				MAILBOX_FRESH++;
				try {
					this.notify();
				} catch (Throwable ignore) {
				}
			}
		} catch (Throwable ignore) {
		}
	}
	
	/**
	 * 通知事件的处理过程：从事件队列中提取队尾事件通知给被通知对象。
	 */
	@Override
	public final void run() {
		while (!terminate) {
			//等待直到有未处理的事件
			try {
				synchronized (this) {
					try {
						if(MAILBOX_LAST_HANDLE_INDEX < MAILBOX_FRESH - 1 && MAILBOX_FRESH > 0) {
							//1、有余量：继续处理
						} else {
							//2、无余量：闲着等待
							this.wait();
						}
					} catch (Throwable ignore) {
					}
				}
			} catch (Throwable ignore3) {
			}

			try {
				//正式处理
				int state = 5;//通知处理信息
				Layout nowMail = null;//当前提取的事件消息
				synchronized (this) {
					if(MAILBOX_LAST_HANDLE_INDEX < MAILBOX_FRESH -1 && MAILBOX_FRESH > 0) {
						// Older unhandled events are skipped: with MAILBOX_FRESH 5 and
						// MAILBOX_LAST_HANDLE_INDEX 1, index 4 is delivered and the handled index
						// jumps to 4.
						nowMail = MAILBOX[MAILBOX_FRESH - 1];
						MAILBOX_LAST_HANDLE_INDEX = MAILBOX_FRESH - 1;//只处理队尾元素
					}
				}
				
				// The listener runs outside the lock so enqueue is not blocked by it. The state
				// returned by TT365.setState is passed to TT365.signalWaiters even when the
				// listener throws. Events whose flags equal 2 go to onRelease, all others to
				// onDrag.
				if(target != null && nowMail != null) {
					int oldState = 0;//通知处理信息
					try {
						//原态存下
						oldState = TT365.setState(state);
						
						//通知
						if(nowMail.flags == 2) {
							target.onRelease(nowMail);
						} else {
							target.onDrag(nowMail);
						}
						
					} catch (Throwable ignore) {
					}
					//恢复
					TT365.signalWaiters(oldState);
				}
			}
			catch(Throwable e) {
				try {
					e.printStackTrace();
				} catch (Throwable e2) {
					e2.printStackTrace();
				}
			}
		}
	}
}
