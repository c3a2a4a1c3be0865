package com.tt365.net;

import java.util.TimerTask;

import com.tt365.pool.Piece;
import com.tt365.pool.ViewPool;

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
		else if(editor.viewPool==null){
			editor.timer=null;
			return;
		}
		if(!editor.isReady()){
			editor.timer=null;
			return;
		}
		else if(editor.isPickerOpen()){
			editor.timer=null;
			return;
		}
		// refresh every expired piece and redraw once if any was refreshed
		boolean expired=false;
		for(i=0;i<editor.viewPool.count;i++){
			Piece item=ViewPool.pieceAt(editor.viewPool,i);
			if(item==null){
				continue;
			}
			else if(!item.expired){
				continue;
			}
			expired=true;
			item.refresh();
		}
		editor.timer=null;
		// Redraws at most once per run, however many pieces were refreshed.
		if(expired){
			editor.scheduleRedraw();
		}
	}
}
