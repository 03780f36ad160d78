/*
 * An alert dialog with a padded text body. Its setters return the dialog, so title, content,
 * gravity and buttons can be set in one chain before the dialog is shown.
 */
package com.app.ral.views.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

public class ConfirmDialog extends AlertDialog {
    private final TextView contentView;

    public ConfirmDialog(Context context) {
        super(context);
        contentView = new TextView(context);
        contentView.setPadding(48, 32, 48, 0);
        setView(contentView);
    }

    /** 2 shows only the right button. */
    public ConfirmDialog setShowBtnNo(int showBtnNo) {
        // Every value except 2 adds a Cancel button. With no listener, clicking it only closes the
        // dialog.
        if (showBtnNo != 2)
            setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), (OnClickListener) null);
        return this;
    }

    public ConfirmDialog setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    public ConfirmDialog setContent(String content) {
        contentView.setText(content);
        return this;
    }

    public ConfirmDialog setGravity(int gravity) {
        contentView.setGravity(gravity);
        return this;
    }

    public ConfirmDialog setRight(String right) {
        // With the same null listener, the positive button just closes the dialog.
        setButton(BUTTON_POSITIVE, right, (OnClickListener) null);
        return this;
    }
}
