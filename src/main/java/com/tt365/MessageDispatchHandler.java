/*
 * Routes each message on the Handler's thread by the string entries in its Bundle. A 'key' entry
 * takes priority: TT_ values open dialogs, fill input fields or change screens, and a few plain
 * values drive the soft keyboard, location, the map and TT365.init. Without 'key', the entries
 * DBF, KillWait, ShowWait, OK, MakeText, invisAll, More, function and the three ProgressBar
 * entries are tested in that order, and only the first one present is handled. Once the bundle is
 * read, the work runs after TT365.setState(1), and the finally block passes its result to
 * TT365.signalWaiters.
 */
package com.tt365;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

//按 Bundle 里的键分派界面消息
final class MessageDispatchHandler extends Handler
{
	final TT365View owner;
	MessageDispatchHandler(TT365View owner2) { owner = owner2; }

	@Override
	public final void handleMessage(Message msg)
	{
		Bundle bundle = null;

		try
		{
			bundle = msg.getData();
			// A null bundle returns here, before setState, so signalWaiters is not called for it.
			if (bundle == null) { return; }
		}
		catch (Throwable e) { e.printStackTrace(); }

		// Initialised to 0 so the finally block has a value to pass even when setState itself
		// throws.
		int sta = 0;
		try
		{
			// The value from setState is passed to signalWaiters when any branch returns.
			sta = TT365.setState(1);

			String tar = bundle.getString("key");

			if(tar != null) {
				if (tar.startsWith("TT_")) {
					// TT_InputE2 is tested before TT_InputE because any value starting with
					// TT_InputE2 also starts with TT_InputE. Swapping the two tests would send
					// those values to updateInputField.
					if (tar.equals("TT_AskDia")) {
						TT365.instance.showConfirmDialog();
						return;
					} else if (tar.startsWith("TT_AskDia2 ")) {

						// The text after the first space is the message: for 'TT_AskDia2 hello',
						// fi is 10 and substring(11) gives 'hello'.
						int fi = tar.indexOf(" ");
						if (fi != -1) {
							String txt = tar.substring(fi + 1);
							TT365.instance.showServerMessage(txt);
						}
						return;
					} else if (tar.startsWith("TT_InputE2"))
					{
						// Without a space the field gets the literal 'N': 'TT_InputE2 abc' passes
						// 'abc', and a bare 'TT_InputE2' passes 'N'. The next three branches parse
						// the same way.
						int fi = tar.indexOf(" ");
						String text = "N";
						if (fi != -1) { text = tar.substring(fi + 1); }

						TT365View.updateInputField2(text);
						return;
					} else if (tar.startsWith("TT_InputE"))
					{
						int fi = tar.indexOf(" ");
						String text = "N";
						if (fi != -1) { text = tar.substring(fi + 1); }

						TT365View.updateInputField(text);
						return;
					} else if (tar.startsWith("TT_ChatInputE"))
					{
						int fi = tar.indexOf(" ");
						String text = "N";
						if (fi != -1) { text = tar.substring(fi + 1); }

						TT365View.updateChatInput(text);
						return;
					} else if (tar.startsWith("TT_InputPSWE"))
					{
						int fi = tar.indexOf(" ");
						String text = "N";
						if (fi != -1) { text = tar.substring(fi + 1); }

						TT365View.updatePasswordInput(text);
						return;
					} else if (tar.equals("TT_ReshowInput")) {
						TT365View.reshowInput();
						return;
					} else if (tar.equals("TT_AddFriend")) {
						TT365.mainView.showAddFriendDialog();
						return;
					} else if (tar.equals("TT_AddGGroup")) {
						TT365.mainView.showAddGroupDialog();
						return;
					} else if (tar.equals("TT_GGAddDia")) {
						TT365.mainView.showAddGroupMemberDialog();
						return;
					} else if (tar.equals("TT_AddedDia")) {
						TT365.showMenuScreen();
						return;
					} else if (tar.equals("TT_AddedGGUserDia")) {
						TT365.showPanelScreen();
						return;
					} else if (tar.equals("TT_AddedToChatDia")) {
						TT365.sendRequest();
						return;
					} else if (tar.equals("TT_ColorPDia")) {
						TT365View.showColorPicker();
						return;
					} else if (tar.equals("TT_DelUser")) {
						TT365.mainView.showDeleteUserDialog();
						return;
					} else if (tar.equals("TT_Anchor")) {
						TT365.mainView.showFixedPositionDialog();
						return;
					} else if (tar.equals("TT_IconWH")) {
						TT365.mainView.showIconSizeDialog();
						return;
					} else if (tar.equals("TT_Create")) {
						TT365.mainView.showCreateFolderDialog();
						return;
					} else if (tar.equals("TT_QQianM")) {
						TT365.mainView.showGroupSignDialog();
						return;
					} else if (tar.equals("TT_NDTSetPass")) {
						TT365.mainView.showSetPasswordDialog();
						return;
					} else if (tar.equals("TT_JQbuju")) {
						TT365.mainView.showJqbujuDialog();
						return;
					} else if (tar.equals("TT_AddGGDia")) {

						TT365.showListScreen();
						return;
					} else if (tar.equals("TT_LoginNetSet")) {

						// TT_LoginNetSet, like any unmatched TT_ value, has no return of its own
						// and leaves through the common return below.
						TT365.instance.showNetworkWarning();
					}

				} else if (tar.equals("ShowSoftInput")) {

					TT365.instance.showSoftKeyboard();
					return;
				} else if (tar.equals("HideSoftInput")) {
					TT365.instance.hideSoftKeyboard();
					return;
				} else if (tar.equals("GetLatLon")) {

					TT365.locationReceived = false;
					TT365.instance.startLocation();
					return;
				} else if (tar.equals("BaiDuMap")) {

					System.out.println("It is BaiDuMap!");
					TT365.instance.openMap();
				} else if (tar.equals("BaiDuAd")) {

					System.out.println("It is BaiDuAd!");
					TT365.init();
				}
				// Every 'key' value ends here, so no other entry in the bundle is examined when
				// 'key' is present.
				return;
			}

			String dbf = bundle.getString( "DBF");

			if(dbf!= null) {
				TT365View.handleResponse(dbf);

				return;
			}

			String impotant = bundle.getString( "KillWait");

			if(impotant!=null) {
				// Only the presence of KillWait matters; its value is not read.
				TT365View.dismissProgressDialog();
				return;
			}

			impotant = bundle.getString("ShowWait");

			if(impotant!=null) {

			//格式: 标题 + 分隔符 + 内容 + 分隔符 + 数字
			try{
				// TT365.appDataPath acts as the separator, and each slice skips one character past
				// it, so the parts line up only for a one-character separator. With '|',
				// 'Wait|Loading|5' gives idx 4 and idx1 12, which yields title 'Wait', body
				// 'Loading' and number 5. A missing second separator or a non-numeric tail throws
				// and is caught, so no dialog appears.
				int idx = 0, idx1 = 0;
				String msg1 = "", msg2 = "", no = "";

				idx = impotant.indexOf(TT365.appDataPath);
				if(idx !=-1){
					String appD = TT365.appDataPath;
					idx1 = impotant.indexOf(appD, idx + 1);

					msg1 = impotant.substring(0,idx);
					msg2 = impotant.substring(idx+1, idx1);
					no = impotant.substring(idx1+1);

					owner.showProgressDialog(msg1, msg2, Integer.parseInt(no));
				}
			}
			catch(Throwable e){}
				return;
			}

			final String txt2 = bundle.getString("OK");

			if(txt2 != null) {
				owner.showMessageDialog(txt2);
				return;
			}

			impotant = bundle.getString("MakeText");

			if(impotant != null) {

				TT365View.showToast(impotant);
				return;
			}

			impotant = bundle.getString("invisAll");

			if(impotant!=null) {

			owner.resetDialogs();
				return;
			}

			final String addr = bundle.getString("More");

			if(addr!=null) {
				owner.openUri(addr);
				return;
			}

			impotant = bundle.getString("function");

			if(impotant!=null) {

				if(impotant.equals("showSetTime")) {
					owner.showSetTimeDialog();
					return;
				} else if(impotant.equals("setScreenDir")) {
					TT365.instance.handleOrientationChange();
					return;
				}
				return;
			}

			impotant = bundle.getString("ProgressBar1");

			if(impotant!=null) {
				TT365View.setLoadingBarVisible(impotant);
				return;
			}

			impotant = bundle.getString("ProgressBar2");

			if(impotant!=null) {
				TT365View.setProgressVisible(impotant);
				return;
			}

			impotant = bundle.getString("ProgressBar2Pro");

			if(impotant!=null) {
				TT365View.setProgressValue(impotant);
				return;
			}
		}
		catch (Throwable e) { e.printStackTrace(); }
		finally { TT365.signalWaiters(sta); }
	}
}
