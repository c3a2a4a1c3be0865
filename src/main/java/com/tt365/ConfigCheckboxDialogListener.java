package com.tt365;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import com.tt365.net.ChatManager;
import com.tt365.net.DataBlock;
import com.tt365.util.ByteCodec;

final class ConfigCheckboxDialogListener implements DialogInterface.OnClickListener
{
	final TT365View owner;

	private final View dialogView;

	ConfigCheckboxDialogListener(TT365View owner2,View dialogView2) {
		owner = owner2;
		dialogView = dialogView2;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkbox1);

		try{

			boolean newState = checkBox.isChecked();
			// Type 0x29 data is one byte, 1 when checked and 0 otherwise, then the length-prefixed
			// active item's name and its group's id.
			DataBlock src = new DataBlock();
			src.type = 0x29;

			byte[] b1 = ByteCodec.encodeUtf8Prefixed(BackgroundScreen.activeItem.name);
			byte[] b2 = ByteCodec.encodeUtf8Prefixed(BackgroundScreen.activeItem.parent.ggPid);
			src.data = new byte[1 + b1.length + b2.length];
			//第一个字节是勾选状态
			if (newState == true)
				src.data[0] = 1;
			else
				src.data[0] = 0;

			System.arraycopy(b1, 0, src.data,1,b1.length);
			System.arraycopy(b2, 0, src.data, b1.length+1, b2.length);
			ChatManager.sendMessage(src);

			// The entry is removed locally right after sending. On an error the entry stays and
			// the failure is shown to the user.
			TT365View.plazaScreen.removeEntry(BackgroundScreen.activeItem);
		}
		catch(Throwable e) { owner.showDialog("删除操作失败！原因：" + e.toString(), 0, null); }
	}
}
