/*
 * Takes the trimmed text as the new signature of BackgroundScreen.activeItem. It sends a type 105
 * DataBlock holding the login name, the item's parent name and the signature, then stores the
 * signature locally and calls isReady2. Text over 90 characters is rejected with a dialog message,
 * and an unchanged signature is not sent.
 */
package com.tt365;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.tt365.net.ChatManager;
import com.tt365.net.DataBlock;
import com.tt365.util.ByteCodec;

//设置签名对话框的确定按钮
final class SignatureDialogListener implements DialogInterface.OnClickListener
{
	final TT365View owner;
	private final View dialogView;
	SignatureDialogListener(TT365View owner2, View dialogView2) { owner = owner2; dialogView = dialogView2; }

	@Override
	public final void onClick(DialogInterface dialog, int whichButton)
	{
		EditText etPasswordNum = (EditText) dialogView.findViewById(R.id.pos_et);

		try
		{
			String newName = etPasswordNum.getText().toString();
			if(newName != null) {
				newName = newName.trim();
			} else {
				newName = "";
			}
			// This check runs before dismiss, so an over-long signature returns with only the
			// error message and dismiss is not called.
			if(newName.length() > 90) {
				TT365.mainView.showDialog("\u7b7e\u540d\u4e0d\u80fd\u8d85\u8fc790\u4e2a\u5b57\u7b26\uff01", 0, null);
				return;
			}
			dialog.dismiss();

			// A null stored signature never counts as unchanged, so the first signature set on an
			// item is always sent.
			if (BackgroundScreen.activeItem.signature!=null && newName.equals(BackgroundScreen.activeItem.signature)) { return; } //签名没变

			try
			{
				DataBlock src = new DataBlock();
				src.type = 105; //设置签名

				byte[] b1 = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
				byte[] b2 = ByteCodec.encodeUtf8Prefixed(BackgroundScreen.activeItem.parent.name);
				byte[] b3 = ByteCodec.encodeUtf8Prefixed(newName); //签名
				src.data = new byte[b1.length + b2.length + b3.length];

				System.arraycopy(b1, 0, src.data, 0, b1.length);
				int idx = 0 + b1.length;
				System.arraycopy(b2, 0, src.data, idx, b2.length);
				idx += b2.length;
				System.arraycopy(b3, 0, src.data, idx, b3.length); //签名

				//发送数据
				ChatManager.sendMessage(src);

				//更新本地
				BackgroundScreen.activeItem.signature = newName;
				// This call and the local update above run only if sendMessage did not throw. On
				// failure the item keeps its old signature and the error is shown.
				TT365.mainView.isReady2();
			}
			catch (Throwable e)
			{
				TT365.mainView.showDialog("\u8bbe\u7f6e\u7b7e\u540d\u5931\u8d25\uff01\u539f\u56e0\uff1aex=" + e.toString(), 0, null);
			}
		}
		catch (Throwable e) { }
	}
}
