/*
 * Carries the invitation's fields and, on creation, shows an InviteView in a title-less window
 * sized from the display.
 */
package com.tt365.net;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;

/**
 * Invitation to a temporary chat between firstPeer and secondPeer, shown in an InviteView sized
 * from the screen like UserInfoDialog.
 */
public final class InviteDialog extends Dialog {
	public String inviterName = "";
	public long inviterPk = 0;
	public String firstPeer = "";
	public String secondPeer = "";
	public String inviteToken = "";
	public String message = "";
	public Context context = null;

	public InviteDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Title removal has to happen before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metric);
		// In landscape, e.g. 1920x1080, the view is 4/5 of the width by the full height,
		// 1536x1080. In portrait it is 8/9 of the width by 4/5 of the height.
		int w = metric.widthPixels < metric.heightPixels ? metric.widthPixels * 8 / 9 : metric.widthPixels * 4 / 5;
		int h = metric.widthPixels < metric.heightPixels ? metric.heightPixels * 4 / 5 : metric.heightPixels;
		this.setContentView(new InviteView(this, this, context, w, h));
	}
}
