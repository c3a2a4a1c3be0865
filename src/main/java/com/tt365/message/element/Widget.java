/*
 * Abstract token that adds four boolean state flags, all initially false, and leaves touch down,
 * up, move and cancel handling to subclasses.
 */
package com.tt365.message.element;

public abstract class Widget extends Tokens {

	public boolean
		active = false ;
	public boolean
		pressed = false ;
	public boolean
		focused = false ;
	public boolean
		visible = false ;

	
	public abstract void onTouchDown(int x , int y) ;
	public abstract void onTouchUp(int x , int y) ;
	public abstract void onTouchMove(int x , int y) ;
	public abstract void onTouchCancel() ;

}
