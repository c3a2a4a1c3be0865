/*
 * Receives the file that ImagePickerPanel.remove passes on once a file is chosen.
 */
package com.tt365.imagepicker;

import java.io.File;

public interface FileCallback {
	public void onFileChosen(File f);
}
