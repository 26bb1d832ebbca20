/*
 * Shows a dialog with a name field and a URL field that either creates a network stream entry or
 * edits an existing one. When built with a NetStreamInfo, the fields start filled from that entry;
 * otherwise OK starts disabled until the name has text. On OK, the trimmed name and URL go to
 * whichever of the add and edit listeners the caller assigned before showing the dialog, and then
 * the dialog closes.
 */
package com.galmenia.dxplayer;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class NetStreamAddDialog extends DialogFragment {
    OnSubmitAddListener mAddListener;
    OnSubmitEditListener mEditListener;

    EditText mNetStreamName, mNetStreamURL;
    Button mButtonCancel, mButtonOK;

    /**
     * Null means add mode. Non-null is the entry being edited, which is handed back as the same
     * object to the edit listener so the caller can update it in place.
     */
    NetStreamInfo mNetStreamInfo = null;

    public NetStreamAddDialog() {
    }

    public NetStreamAddDialog(NetStreamInfo netStreamInfo) {
        mNetStreamInfo = netStreamInfo;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = new Dialog(getActivity());
        d.setContentView(R.layout.dialog_netstream_add);

        mNetStreamName = (EditText) d.findViewById(R.id.edit_netstream_name);
        mNetStreamURL = (EditText) d.findViewById(R.id.edit_netstream_url);
        // Asks input methods that honour this private option to open in English mode for the URL
        // field.
        mNetStreamURL.setPrivateImeOptions("defaultInputmode=english;");

        mButtonCancel = (Button) d.findViewById(R.id.button_cancel);
        mButtonOK = (Button) d.findViewById(R.id.button_ok);

        // In edit mode OK keeps its default enabled state, because the name is already filled in.
        if (mNetStreamInfo == null) {
            mButtonOK.setEnabled(false);
        } else {
            mNetStreamName.setText(mNetStreamInfo.getNetStreamName());
            mNetStreamURL.setText(mNetStreamInfo.getNetStreamURL());
        }

        mNetStreamName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the name field controls OK, since the URL field has no watcher. The check
                // reads the field itself rather than s, so deleting the last character disables OK
                // again.
                if (mNetStreamName.getText().length() == 0) {
                    mButtonOK.setEnabled(false);
                } else {
                    mButtonOK.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetStreamAddDialog.this.dismiss();
            }
        });
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each listener is checked on its own, so if a caller set both, the add and the
                // edit callbacks both fire with the same trimmed values.
                if (mAddListener != null) {
                    mAddListener.onSubmitAddListener(mNetStreamName.getText().toString().trim(), mNetStreamURL.getText().toString().trim());
                }
                if (mEditListener != null) {
                    mEditListener.onSubmitEditListener(mNetStreamInfo, mNetStreamName.getText().toString().trim(), mNetStreamURL.getText().toString().trim());
                }
                // The dialog closes after the callbacks return, whether or not any listener was
                // set.
                NetStreamAddDialog.this.dismiss();
            }
        });

        d.setTitle("네트워크 스트림");
        d.show();
        return d;
    }

    interface OnSubmitAddListener {
        public void onSubmitAddListener(String name, String url);
    }

    interface OnSubmitEditListener {
        public void onSubmitEditListener(NetStreamInfo info, String name, String url);
    }
}
