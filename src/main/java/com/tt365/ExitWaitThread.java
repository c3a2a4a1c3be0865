/*
 * Waits on its own thread for shutdown to settle before calling the owner's exitApp. It checks
 * every 100 ms that both ChatManager logged-out flags are set and that no cached AppBase has over
 * still false. It stops as soon as that holds or after 5 seconds, and exits either way.
 */
package com.tt365;

import com.tt365.net.ChatManager;

import java.util.Enumeration;

final class ExitWaitThread extends Thread {
   final TT365 owner;

   ExitWaitThread(TT365 owner) {
      this.owner = owner;
   }

   public final void run() {
	   try{
			long st = System.currentTimeMillis();
			boolean flagP = false;
			int step = 0;
			// wait up to 5 seconds for both connections and all cached items to finish
			while(!flagP){
				flagP = true;
				
				if(!ChatManager.loggedOut){
					flagP=false;
				}
				
				if(!ChatManager.relayLoggedOut){
					flagP=false;
				}
				
				if(flagP){
					// The cache is scanned only once both connections report logged out; an
					// element that throws while being read is skipped.
					Enumeration vEnum =TT365.cache.elements();
					while(vEnum.hasMoreElements()){
						try{
							AppBase appBase6E = (AppBase)vEnum.nextElement();
							if(appBase6E != null && !appBase6E.over){
								flagP = false;
								break;
							}
						}catch(Throwable t1){}
					}
				}
				
				if(flagP || (System.currentTimeMillis()-st)>5000){
					break;
				}
				
				// step ensures the wait tip is shown only once, after the first check that fails.
				if(step==0){
					TT365.mainView.showTip(TT365.strings.lookup("Exit, please wait."));
					step = 1;
				}
				
				try{
					Thread.sleep(100);
				}catch(Throwable t){}
			}
		}catch(Throwable t){}
		
		this.owner.exitApp();
   }
}
