/*
 * One-shot timer step that advances the animation frame of every active piece in a ProfileEditor's
 * imageRegions and repaints the editor once if any piece advanced. It stops early when the editor
 * is destroyed, has no regions, is not ready, or dismissMenus returns true.
 */
package com.tt365.net;

import java.util.TimerTask;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

final class PollTask extends TimerTask{
	final ProfileEditor editor;

	PollTask(ProfileEditor editor){
		super();
		this.editor=editor;
	}

	@Override
	public final void run(){
		int i;
		if(editor.destroyed){
			editor.timer=null;
			return;
		}
		else if(this!=editor.refreshTask){
			return;
		}
		else if(editor.imageRegions==null){
			editor.timer=null;
			return;
		}
		if(!editor.isReady()){
			editor.timer=null;
			return;
		}
		else if(editor.dismissMenus()){
			editor.timer=null;
			return;
		}
		// refresh every expired piece and redraw once if any was refreshed
		boolean expired=false;
		for(i=0;i<editor.imageRegions.size;i++){
			Piece item=ViewPool.get(editor.imageRegions,i);
			if(item==null){
				continue;
			}
			else if(!item.active){
				continue;
			}
			expired=true;
			item.nextFrame();
		}
		// Cleared on every completed run, so each task handles a single tick.
		editor.timer=null;
		if(expired){
			editor.paintPanel();
		}
	}
}
