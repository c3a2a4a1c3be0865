/*
 * One-shot timer task that calls redraw on each active animation Piece of a PicEditView and, if
 * any was active, schedules the next tick through startTimer. It does nothing once it is no longer
 * the view's current task. Otherwise it clears host.timer and stops when the view is destroyed,
 * has no pool, its composer is not ready, or a dialog is dragged or a popup is open.
 */
package com.tt365.blacklist.data;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class RedrawTask extends TimerTask
{
	final PicEditView host;

	RedrawTask(PicEditView host)
	{
		super();

		this.host=host;
	}

	@Override
	public final void run()
	{
		if(host.destroyed)
		{
			host.timer=null;
		} else
		{// 只处理当前定时器
			if(this==host.timerTask)
			{
				// 没有帧
				if(host.animations==null)
				{
					host.timer=null;
				} else
				{
					boolean ready=host.host.isReady()&&!host.destroyed;

					if(!ready)
					{
						host.timer=null;
					} else
					{
						// 有弹出框时停止动画
						boolean popup=host.host.fontDialog!=null&&host.host.fontDialog.dragging||host.host.sizeDialog!=null&&host.host.sizeDialog.dragging||host.host.popup!=null;
						if(popup)
						{
							host.timer=null;
						} else
						{
							boolean needsRedraw=false;

							for(int e=0;e<host.animations.size;e++)
							{
								Piece mt=ViewPool.get(host.animations,e);
								if(mt!=null&&mt.active)
								{
									// 重画方法
									mt.redraw();

									needsRedraw=true;
								}
							}

							host.timer=null;

							if(needsRedraw)
							{
								host.startTimer();
							}
						}
					}
				}
			}
		}
	}
}
