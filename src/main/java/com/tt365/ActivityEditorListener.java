/*
 * Editor-action listener tied to a TT365 activity that consumes no action: it always returns
 * false, so the view's default handling still runs.
 */
package com.tt365;

import android.view.KeyEvent;
import android.widget.TextView;

final class ActivityEditorListener implements TextView.OnEditorActionListener {
    final TT365 activity;

    ActivityEditorListener(TT365 activity) {
        this.activity = activity;
    }


    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        return false;
    }
}
