/*
 * Loads the chat-send mode and the file-tree display options from TT365_ChatSend.txt under appDir.
 * Each value is also copied into its saved counterpart, so later code can compare the live values
 * with what was read.
 */
package com.tt365.storage;

import com.tt365.TT365;
import com.tt365.filetree.FileTreeView;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;

/**
 * Reader for {@code TT365_ChatSend.txt}; copies its settings into the
 * current and saved static fields.
 */
public final class ChatSendStore {
	public static void loadChatSend() {
		File cnf = null;
		try {
			cnf = new File(TT365.appDir, "TT365_ChatSend.txt");
			// Files shorter than 5 bytes are ignored. Up to 8 bytes are read, and positions past
			// the end of a shorter file stay 0.
			if(!cnf.exists() || (int)cnf.length() < 5) {// In case the record not exists
				return;
			}
		}
		catch(Throwable e) {
			return;
		}
		FileInputStream fInputStream = null;
		try {
			fInputStream = new FileInputStream(cnf);
			byte[] n = new byte[8];
			fInputStream.read(n);
			// The byte order is the mode first, then the seven FileTreeView flags.
			TT365.chatSendMode = n[0];
			FileTreeView.showThumbnails = n[1];
			FileTreeView.filesFirst = n[2];
			FileTreeView.imagesOnly = n[3];
			FileTreeView.videosOnly = n[4];
			FileTreeView.videoByExtension = n[5];
			FileTreeView.audioOnly = n[6];
			FileTreeView.audioByExtension = n[7];
			// Clamp to the range 0..2
			if(TT365.chatSendMode < 0) {
				TT365.chatSendMode = 0;
			}
			if(TT365.chatSendMode > 2) {
				TT365.chatSendMode = 2;
			}
			// The saved copy takes the clamped mode, so a stored 5 is saved as 2.
			TT365.savedChatSendMode = TT365.chatSendMode;
			FileTreeView.savedShowThumbnails = FileTreeView.showThumbnails;
			FileTreeView.savedFilesFirst = FileTreeView.filesFirst;
			FileTreeView.savedImagesOnly = FileTreeView.imagesOnly;
			FileTreeView.savedVideosOnly = FileTreeView.videosOnly;
			FileTreeView.savedVideoByExtension = FileTreeView.videoByExtension;
			FileTreeView.savedAudioOnly = FileTreeView.audioOnly;
			FileTreeView.savedAudioByExtension = FileTreeView.audioByExtension;
		}
		catch(Throwable e) {

		}
		// If reading fails partway, the live fields may be partly set while the saved copies keep
		// their old values.
		FileUtil.syncAndClose(fInputStream);
	}
}
