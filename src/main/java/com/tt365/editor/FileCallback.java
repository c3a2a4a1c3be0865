/*
 * Callback interface with a single method, onFileReady, which receives a String and a File.
 */
package com.tt365.editor;

import java.io.File;

public interface FileCallback {
    void onFileReady(String str, File file);
}
