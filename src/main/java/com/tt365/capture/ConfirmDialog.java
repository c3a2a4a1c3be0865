/*
 * Lays out an OK and a cancel button side by side in a strip at the bottom of bounds, with all
 * sizes derived from ChatLayout.lineHeight; bounds must be set before layout is called.
 */
package com.tt365.capture;

import com.tt365.ChatLayout;
import com.tt365.CellView;
import com.tt365.util.Frame;

public final class ConfirmDialog
{
	public StickerPanel host = null;
	public Frame bounds = new Frame();
	public CellView okButton = new CellView("确定", 0);
	public CellView cancelButton = new CellView("取消", 0);
	public int titleHeight = 30;
	public int height = 45;
	public boolean visible = true;
	public boolean pressedOk = false;
	public boolean pressedCancel = false;
	
	public ConfirmDialog(StickerPanel host)
	{
		this.host = host;
	}
	public final void layout()
	{
		// Laying out also hides the dialog.
		this.visible=false;
		this.titleHeight=ChatLayout.lineHeightBelow1 +4;
		
		int buttonWidth = ChatLayout.lineHeight * 2+ ChatLayout.lineHeight;
		int buttonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight/2;

		this.height = ChatLayout.lineHeight * 2 + buttonHeight;
		int y = bounds.top + bounds.height - this.height
		+ (this.height - buttonHeight) / 2;

		int margin = ChatLayout.lineHeight * 2;
		// Buttons are 3 line heights wide with a 2-line-height gap and are centred. With
		// lineHeight 20 and width 300, x=(300-60-60-40)/2=70. If x would be smaller than the gap,
		// the spare width is split into three equal parts instead.
		int x=(bounds.width - buttonWidth - buttonWidth - margin)/2;
		if(x<margin)
		{
			//保证ok cancel 两个按钮，不要太靠近
			x=(bounds.width - buttonWidth-buttonWidth)/3;
			margin=x;
		}
		if(x<2)
		{
			x=2;
		}
		x += bounds.left;

		okButton.setBounds(x, y, buttonWidth, buttonHeight);
		cancelButton.setBounds(x + buttonWidth + margin, y, buttonWidth,
				buttonHeight);
	}
}
