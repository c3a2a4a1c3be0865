/*
 * Reads a group ID and a message from the dialog, checks them, and sends a type 77 DataBlock
 * through ChatManager.sendMessage holding the ID, the login name from TT365.currentName and the
 * message. An empty ID, a message over 100 characters, or an ID that TT365.findItemInGroup already
 * finds each stops the request with a dialog. Any exception is also reported in a dialog.
 */
package com.tt365;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.tt365.net.ChatManager;
import com.tt365.net.DataBlock;
import com.tt365.util.ByteCodec;

//申请加入群对话框的确定按钮
final class AddGroupDialogListener implements DialogInterface.OnClickListener
{
	final TT365View owner;
	private final View dialogView;
	AddGroupDialogListener(TT365View owner2,View dialogView2) { owner = owner2; dialogView = dialogView2; }

	@Override
	public final void onClick(DialogInterface dialog, int whichButton)
	{
		EditText etNewName = (EditText) dialogView.findViewById(R.id.friendname_tx);
		EditText etMessage = (EditText) dialogView.findViewById(R.id.msg_tx);

		try
		{
			String tempGroupID = etNewName.getText().toString();
			if (tempGroupID != null) { tempGroupID = tempGroupID.trim(); }

			if (tempGroupID == null || tempGroupID.equals("")) {

				TT365.mainView.showDialog("\u8bf7\u8f93\u5165\u7fa4ID\uff01", 0, null);
				return;
			}

			String tempMessage = etMessage.getText().toString();
			if (tempMessage != null) { tempMessage = tempMessage.trim(); }
			if (tempMessage == null) { tempMessage = ""; }
			// length() counts UTF-16 units, so exactly 100 characters pass and 101 are rejected.
			if (tempMessage.length() > 100) {

				TT365.mainView.showDialog("\u53e3\u4fe1\u4e0d\u80fd\u8d85\u8fc7100\u4e2a\u5b57\u7b26\uff01", 0, null);
				return;
			}

			//检查是否已经在群列表里了
			TreeNode h = TT365.findItemInGroup(tempGroupID);
			if (h != null) {
				TT365.mainView.showDialog("\u7fa4ID\u4e3a["+ tempGroupID +"]\u7684\u7fa4["+ h.name +"]\u5df2\u7ecf\u5728\u60a8\u7684\u7fa4\u5217\u8868\u91cc\u4e86\uff0c\u4e0d\u80fd\u518d\u6dfb\u52a0\uff01", 0, null);
				return;
			}

			String loginID = TT365.currentName;

			byte[] b1 = ByteCodec.encodeUtf8Prefixed(tempGroupID);
			byte[] b2 = ByteCodec.encodeUtf8Prefixed(loginID);
			byte[] b3 = ByteCodec.encodeUtf8Prefixed(tempMessage); //口信

			DataBlock src = new DataBlock();
			src.type = 77; // 4Dh=77
			src.data = new byte[b1.length + b2.length + b3.length];

			System.arraycopy(b1, 0, src.data, 0, b1.length);
			// Fields are packed back to back as ID, login name, message: with b1 of 6 bytes and b2
			// of 8, b2 starts at offset 6 and b3 at 14.
			int idx = 0 + b1.length;
			System.arraycopy(b2, 0, src.data, idx, b2.length);
			idx += b2.length;
			System.arraycopy(b3, 0, src.data, idx, b3.length);

			ChatManager.sendMessage(src);
		}
		catch (Throwable e) {

			TT365.mainView.showDialog("\u5931\u8d25\uff01ex=" + e.toString(), 0, null);
		}
	}
}
