/*
 * Holds one user's details in public fields and, when shown, fills itself with a GroupApplyView
 * sized from the display, passing this dialog in as both of that view's first two arguments.
 */
package com.tt365.net;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;

public final class UserInfoDialog extends Dialog {

	public String userName = null;
	public long userId = 0;
	public String signature = null;
	public String message = null;
	/**
	 * 用户住址。
	 */
	public String location = null;
	/**
	 * 加好友时发送的口信。
	 */
	public String remark = null;
	
	public byte gender = 0;
	public int age = 0;
	public int height = 0;
	public String note = "";
	public String latitude = "-1.0";
	public String longitude = "-1.0";
	
	public int minimumHeight = 120;
	
	public Context context = null;
	
	/**
	 * 构造函数。
	 */
	public UserInfoDialog(Context context, String userName, long userId, 
			String signature, String message, String remark) {
		super(context);
		
		this.context = context;
		
		this.userName = userName;
		this.userId = userId;
		this.signature = signature;
		this.message = message;
		this.remark = remark;
	}
	
	public final void display() {
		show();
	}
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The title feature has to be requested before setContentView, which Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metric);
        int widthPixels = metric.widthPixels;
        int heightPixels = metric.heightPixels;
        float density = metric.density;
        int densityDpi = metric.densityDpi;
        
        int w = 0;
        int h = 0;
        // The content size depends on orientation: a portrait 720x1280 display gives 640x1024, a
        // square one takes 8/9 of each side, and landscape takes 4/5 of the width and the full
        // height.
        if (widthPixels < heightPixels) {
        	w = widthPixels * 8 / 9;
        	h = heightPixels * 4 / 5;
        }
        else if (widthPixels == heightPixels) {
        	w = widthPixels * 8 / 9;
        	h = heightPixels * 8 / 9;
        }
        else {
        	w = widthPixels * 4/5;
        	h = heightPixels;
        }
        // The view is created on every onCreate, so its size follows the display metrics at that
        // moment.
        GroupApplyView gav = new GroupApplyView(this, this, context, w, h);
    	this.setContentView(gav);
	}
}
