/*
 * Runs when the create dialog is confirmed. It reads a trimmed name from the dialog's text field,
 * and the checkbox decides whether a file or a directory is made under TT365.createParentPath. A
 * blank name leaves the dialog open and shows a prompt. Success is reported through
 * TT365.createListener. A false result or any exception shows the same failure dialog.
 */
package com.tt365;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;

/**
 * Handles confirmation of the create dialog: makes a file or directory named by the filename field
 * inside TT365.createParentPath.
 */
final class CreateFileListener implements DialogInterface.OnClickListener {
    /**
     * The inflated dialog layout, which holds both the filename field and the dircheckbox.
     */
    private final View dialogView;
    CreateFileListener(TT365View owner, View dialogView) {
        super();
        this.dialogView = dialogView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        EditText editText = (EditText) dialogView.findViewById(R.id.filename);
        try {
            String name = editText.getText().toString();
            if (name != null) name = name.trim();
            CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.dircheckbox);
            boolean checked = checkBox.isChecked();

            // On an empty name the dialog is not dismissed, so the user can type again; the prompt
            // text depends on the checkbox state.
            if ((name == null) || name.equals("")) {
                if (!checked) TT365.mainView.showDialog("请输入要创建的目录名！"
                        , 0, null);
                else TT365.mainView.showDialog("请输入要创建的文件名！"
                        , 0, null);
            } else {
                // The dialog is dismissed before the filesystem call, so a later failure message
                // appears on its own.
                dialog.dismiss();

                File file = new File(TT365.createParentPath + "/" + name);
                // checked creates a file, unchecked a directory
                boolean t = (!checked ? file.mkdir() : file.createNewFile());
                if (t) {
                    // The last argument is true when a directory was created, which is the
                    // unchecked case.
                    if (TT365.createListener != null)
                        TT365.createListener.onResult(TT365.createParentPath, name, !checked);
                } else TT365.mainView.showDialog("创建失败！", 0, null);
            }
        } catch (Throwable ex) {
            // An exception from createNewFile or from the field lookups ends up here with the same
            // message as a false result.
            TT365.mainView.showDialog("创建失败！", 0, null);
        }
    }

}
