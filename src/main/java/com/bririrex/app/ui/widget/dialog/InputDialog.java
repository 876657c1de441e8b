/*
 * Adds an EditText to a confirm dialog; its text starts from the constructor argument and the
 * editable flag is applied when shown.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.widget.EditText;

/** A confirm dialog with one text field, editable or read-only. */
public class InputDialog extends ConfirmDialog {
    public boolean editable = true;
    private final EditText editView;

    public InputDialog(Context context, String text) {
        super(context);
        editView = new EditText(context);
        // Index 1 sits between the title and the message.
        root.addView(editView, 1);
        setInputText(text);
    }

    public EditText getEditView() {
        return editView;
    }

    public String getInputText() {
        return editView.getText().toString();
    }

    public void setInputText(String text) {
        editView.setText(text == null ? "" : text);
        // Puts the cursor after the text; null text becomes an empty field.
        editView.setSelection(editView.getText().length());
    }

    @Override
    public void show() {
        editView.setEnabled(editable);
        super.show();
    }
}
