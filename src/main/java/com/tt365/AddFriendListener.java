/*
 * Sends a type-95 request that adds a named user to the group in BackgroundScreen.activeItem. It
 * applies the same non-blank name and 100-character message checks as the add-contact dialog, and
 * also rejects a user who is already a member of that group. The body starts with one byte for
 * TT365View.inviteMode, followed by five prefixed UTF-8 fields (friend name, group id, item name,
 * owner name, message) and a 4-byte type code. Messages go through TT365.mainView rather than the
 * stored view.
 */
package com.tt365;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.tt365.net.ChatManager;
import com.tt365.net.DataBlock;
import com.tt365.util.ByteCodec;

/**
 * 对话框点击监听。
 */
final class AddFriendListener implements DialogInterface.OnClickListener {
	
	private final View dialogView;
	final TT365View view;
	
	AddFriendListener(TT365View view, View dialogView) {
		this.view = view;
		this.dialogView = dialogView;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		EditText editFriendName = (EditText) this.dialogView.findViewById(R.id.friendname_tx);
		EditText editMessage = (EditText) this.dialogView.findViewById(R.id.msg_tx);
		try {
			String strFriendName = editFriendName.getText().toString();
			if (strFriendName != null)
				strFriendName = strFriendName.trim();
			if ((strFriendName == null) || (strFriendName.equals(""))) {
				TT365.mainView.showDialog("请输入对方用户名！", 0, null);
				return;
			}
			String strMessage = editMessage.getText().toString();
			if (strMessage != null)
				strMessage = strMessage.trim();
			if (strMessage == null)
				strMessage = "";
			if (strMessage.length() > 100) {
				TT365.mainView.showDialog("口信不能超过100个字符！", 0, null);
				return;
			}
			// Membership is checked against the active item's group id;
			// BackgroundScreen.activeItem must be set when this dialog is confirmed.
			if (TT365.isMemberInGroup(strFriendName, BackgroundScreen.activeItem.ggPid)) {
				TT365.mainView.showDialog("用户名[" + strFriendName + "]已经在本群里了，不能再加入！", 0, null);
				return;
			}
			byte[] arrFriendName = ByteCodec.encodeUtf8Prefixed(strFriendName);
			byte[] arrGroupId = ByteCodec.encodeUtf8Prefixed(BackgroundScreen.activeItem.ggPid);
			byte[] arrOwnerName = ByteCodec.encodeUtf8Prefixed(BackgroundScreen.activeItem.name);
			byte[] arrOwnerId = ByteCodec.encodeUtf8Prefixed(BackgroundScreen.activeItem.ownerName);
			byte[] arrMessage = ByteCodec.encodeUtf8Prefixed(strMessage);
			byte[] arrTypeCode = ByteCodec.encodeInt(BackgroundScreen.activeItem.type);
			DataBlock ddblHeader = new DataBlock();
			ddblHeader.type = 95;
			// The size reserves 1 byte for the invite mode and 4 for the trailing type code, on
			// top of the five encoded field lengths.
			ddblHeader.data = new byte[arrFriendName.length + 1 + 4 + arrGroupId.length + arrOwnerName.length + arrOwnerId.length + arrMessage.length];
			// Only the low 8 bits of inviteMode are kept in the first byte.
			ddblHeader.data[0] = (byte) TT365View.inviteMode;
			int pos = 1;
			System.arraycopy(arrFriendName, 0, ddblHeader.data, pos, arrFriendName.length);
			pos += arrFriendName.length;
			System.arraycopy(arrGroupId, 0, ddblHeader.data, pos, arrGroupId.length);
			pos += arrGroupId.length;
			System.arraycopy(arrOwnerName, 0, ddblHeader.data, pos, arrOwnerName.length);
			pos += arrOwnerName.length;
			System.arraycopy(arrOwnerId, 0, ddblHeader.data, pos, arrOwnerId.length);
			pos += arrOwnerId.length;
			System.arraycopy(arrMessage, 0, ddblHeader.data, pos, arrMessage.length);
			pos += arrMessage.length;
			// The type code comes last, so pos here equals data.length minus 4.
			System.arraycopy(arrTypeCode, 0, ddblHeader.data, pos, 4);
			ChatManager.sendMessage(ddblHeader);
			return;
		} catch (Throwable t) {
			TT365.mainView.showDialog("失败！ex=" + t.toString(), 0, null);
		}
	}
}
