/*
 * Turns the add-contact dialog's input into an add request and sends it to the server. The friend
 * name must be non-blank and not already in the root list, and the message must be at most 100
 * characters after trimming. The request body is a type-39 DataBlock holding the friend name,
 * TT365View.pendingMessage and the message as prefixed UTF-8 fields, then two store levels and a
 * store display name, then latitude and longitude. Once ChatManager.sendMessage returns, the name
 * is marked in the search page if that page is open, and any exception is shown in a dialog.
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
final class AddContactListener implements DialogInterface.OnClickListener {
	
	/**
	 * The inflated dialog layout that holds the friend-name and message fields this listener
	 * reads.
	 */
	private final View dialogView;
	final TT365View view;
	
	AddContactListener(TT365View view, View dialogView) {
		this.view = view;
		this.dialogView = dialogView;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		EditText editFriendName = (EditText) this.dialogView.findViewById(R.id.friendname_tx);
		EditText editMessage = (EditText) this.dialogView.findViewById(R.id.msg_tx);
		try {
			String strFriendName = editFriendName.getText().toString();
			String strMessage = editMessage.getText().toString();
			if (strFriendName != null)
				strFriendName = strFriendName.trim();
			// The validation dialogs below use this listener's own view, and each failed check
			// returns before anything is encoded or sent.
			if ((strFriendName == null) || (strFriendName.equals(""))) {
				this.view.showDialog("请输入对方用户名！", 0, null);
				return;
			}
			if (strMessage != null)
				strMessage = strMessage.trim();
			if (strMessage == null)
				strMessage = "";
			// The limit counts Java chars after trimming, so 100 CJK characters pass even though
			// their UTF-8 form is longer.
			if (strMessage.length() > 100) {
				this.view.showDialog("口信不能超过100个字符！", 0, null);
				return;
			}
			if (TT365.isItemInRoot(strFriendName)) {
				this.view.showDialog("用户名[" + strFriendName + "]已经在您的用户列表里了，不能再添加！", 0, null);
				return;
			}
			// Goes into the request as the second field, ahead of the message typed in this
			// dialog.
			String strAskingMessage = TT365View.pendingMessage;
			byte[] arrFriendName = ByteCodec.encodeUtf8Prefixed(strFriendName);
			byte[] arrAskingMessage = ByteCodec.encodeUtf8Prefixed(strAskingMessage);
			byte[] arrMessage = ByteCodec.encodeUtf8Prefixed(strMessage);
			// String.getBytes uses the platform default charset here, not the prefixed UTF-8
			// encoding used for the text fields.
			byte[] arrLatitude = TT365.latString.getBytes();
			byte[] arrLongitude = TT365.lngText.getBytes();
			// When there is no dataStore, both levels go out as 0 and the display name as an empty
			// string.
			short storeLevelA = 0;
			short storeLevelB = 0;
			String storeDisplayName = "";
			if (TT365.dataStore != null) {
				storeLevelA = TT365.dataStore.levelA;
				storeLevelB = TT365.dataStore.levelB;
				storeDisplayName = TT365.dataStore.title;
				// A non-empty subtitle is joined to the title with one space, so "A" and "B"
				// become "A B".
				if (TT365.dataStore.subtitle.length() > 0) {
					storeDisplayName = storeDisplayName + " "
							+ TT365.dataStore.subtitle;
				}
			}
			byte[] arrDisplayName = ByteCodec.encodeUtf8Prefixed(storeDisplayName);
			DataBlock ddblHeader = new DataBlock();
			ddblHeader.type = 39;
			// The size adds 4 + 4 for the two level ints and 1 + 1 for the latitude and longitude
			// length bytes to the lengths of all the encoded arrays, so each write below lands
			// exactly where the previous one ended.
			ddblHeader.data = new byte[arrFriendName.length + 4 + 4 + arrAskingMessage.length + arrMessage.length + arrDisplayName.length + 1 + arrLatitude.length + 1 + arrLongitude.length];
			int pos = 0;
			System.arraycopy(arrFriendName, 0, ddblHeader.data, pos, arrFriendName.length);
			pos += arrFriendName.length;
			System.arraycopy(arrAskingMessage, 0, ddblHeader.data, pos, arrAskingMessage.length);
			pos += arrAskingMessage.length;
			System.arraycopy(arrMessage, 0, ddblHeader.data, pos, arrMessage.length);
			pos += arrMessage.length;
			// The short level is widened to int, and exactly 4 bytes of the encoded form are
			// copied.
			System.arraycopy(ByteCodec.encodeInt(storeLevelA), 0, ddblHeader.data, pos, 4);
			pos += 4;
			System.arraycopy(ByteCodec.encodeInt(storeLevelB), 0, ddblHeader.data, pos, 4);
			pos += 4;
			System.arraycopy(arrDisplayName, 0, ddblHeader.data, pos, arrDisplayName.length);
			pos += arrDisplayName.length;
			// Latitude and longitude each carry a single leading length byte rather than the
			// prefixed encoding.
			ddblHeader.data[pos] = (byte) arrLatitude.length;
			pos++;
			System.arraycopy(arrLatitude, 0, ddblHeader.data, pos, arrLatitude.length);
			pos += arrLatitude.length;
			ddblHeader.data[pos] = (byte) arrLongitude.length;
			pos++;
			System.arraycopy(arrLongitude, 0, ddblHeader.data, pos, arrLongitude.length);
			ChatManager.sendMessage(ddblHeader);
			// Runs only after the send has been handed to ChatManager, so a send that throws
			// leaves the search page unmarked.
			if ((TT365.searchOpen) && (TT365.searchPage != null)) {
				TT365.searchPage.markAdded(strFriendName);
			}
			return;
		} catch (Throwable t) {
			// Any exception from reading, encoding or sending ends up here as a failure dialog
			// with the exception text.
			this.view.showDialog("失败！ex=" + t.toString(), 0, null);
		}
	}
}
