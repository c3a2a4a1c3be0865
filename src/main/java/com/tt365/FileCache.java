/*
 * Contract for a string-keyed file store with clear, store, remove and readiness checks, plus
 * getters that return the EditorPanel, ResultListener and BoardListener objects.
 */
package com.tt365;

import com.tt365.editor.EditorPanel;
import com.tt365.filetree.BoardListener;

import java.io.File;

public interface FileCache {
	void clear();

	void store(String str, File file);

	void remove(String str, File file);

	boolean isReady();

	EditorPanel getIndex();

	ResultListener getSettings();

	BoardListener getStatistics();
}
