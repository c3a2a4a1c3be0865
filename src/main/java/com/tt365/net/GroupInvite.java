/*
 * Holds the invitation's details in public fields. When created, it fills a title-less window with
 * a GroupDetailView sized from the display.
 */
package com.tt365.net;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;

/**
 * Invitation into a group (type 0 from the owner, 1 from a member), shown in a GroupDetailView
 * sized from the screen like UserInfoDialog.
 */
public final class GroupInvite extends Dialog {
	public int type = 0;
	public int memberCount = 0;
	public String groupId = "";
	public String groupTitle = "";
	public String ownerId = "";
	public String userName = "";
	public String remark = "";
	public Context context = null;

	public GroupInvite(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Portrait screens get 8/9 of the width and 4/5 of the height; landscape gets 4/5 of the
		// width and the full height. For example, 1080x1920 gives 960x1536.
		int w = metric.widthPixels < metric.heightPixels ? metric.widthPixels * 8 / 9 : metric.widthPixels * 4 / 5;
		int h = metric.widthPixels < metric.heightPixels ? metric.heightPixels * 4 / 5 : metric.heightPixels;
		this.setContentView(new GroupDetailView(this, this, context, w, h));
	}
}
