/*
 * A timer task that steps every active piece in the game's framePool by one frame and starts the
 * game timer again while any piece was still active. Each early exit clears game.gameTimer, except
 * for a stale task, which returns without touching it.
 */
package com.tt365.game2;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask {
	
	final GameScreen game;
	
	TimeoutTask (GameScreen gameScreen){
		super();
		this.game = gameScreen;
	}
	
    @Override
    public final void run() {
    	if(game.backgroundLoaded){
    		game.gameTimer = null;
    		return;
    	}
    	if(game.handicapStones <= 0){
    		game.gameTimer = null;
    		return;
    	}
    	if(this != game.gameTimerTask){// 只有最后一个计时器任务启动。
        	return; 
        }
    	if(game.framePool == null){
    		game.gameTimer = null;
    		return;
    	}
    	if(!game.isReady()){
    		game.gameTimer = null;
    		return;
    	}
    	if(game.isBusy2()){
    		game.gameTimer = null;
    		return;
    	}
    	
    	// 确保所有显示图标都是稳定的（可见的而且不活动的。）
    	boolean changed = false;
        // Only pieces that are non-null and active get nextFrame; inactive ones count as settled.
        for(int i=0; i<game.framePool.size; i++){
        	Piece pin = ViewPool.get(game.framePool, i);
        	if(pin !=null && pin.active){
        		changed = true;
        		pin.nextFrame();
        	}
        }
        
        // gameTimer is cleared before startTimer, and the animation stops after the first run in
        // which no piece was active.
        if(changed){
        	// 重新启动计时器。
    		game.gameTimer = null;
    		game.startTimer();
    	}else{
    		game.gameTimer = null;
    	}
    }
}
