/*
 * Asks for a user name and password for a network stream and reports the outcome through
 * OnSubmitAuthListener. The caller sets mAuthListener and mURL before showing the dialog. OK stays
 * disabled until both fields hold text, and pressing it passes the credentials along with mURL.
 * Cancel notifies the listener through onCancelAuthListener before the dialog closes.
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

public class NetStreamAuthDialog extends DialogFragment {
    OnSubmitAuthListener mAuthListener;
    /**
     * The dialog never reads this value itself; it only passes it back in onSubmitAuthListener so
     * the listener can tell which stream the credentials belong to.
     */
    String mURL;

    EditText mUsername, mPassword;
    Button mButtonCancel, mButtonOK;

    interface OnSubmitAuthListener {
        public void onSubmitAuthListener(String username, String password, String url);

        public void onCancelAuthListener();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = new Dialog(getActivity());
        d.setContentView(R.layout.dialog_netstream_auth);

        mUsername = (EditText) d.findViewById(R.id.edit_username);
        mPassword = (EditText) d.findViewById(R.id.edit_password);
        mUsername.setPrivateImeOptions("defaultInputmode=english;");
        mPassword.setPrivateImeOptions("defaultInputmode=english;");
        mButtonCancel = (Button) d.findViewById(R.id.button_auth_cancel);
        mButtonOK = (Button) d.findViewById(R.id.button_auth_ok);
        // OK starts disabled because both fields begin empty; the two watchers below are the only
        // code that enables it.
        mButtonOK.setEnabled(false);
        mUsername.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both watchers run the same check, so typing in either field re-evaluates both
                // fields. For example, a user name of "a" with an empty password keeps OK disabled
                // until the first password character arrives.
                if (mUsername.getText().length() > 0 && mPassword.getText().length() > 0) {
                    mButtonOK.setEnabled(true);
                } else {
                    mButtonOK.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        mPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mUsername.getText().length() > 0 && mPassword.getText().length() > 0) {
                    mButtonOK.setEnabled(true);
                } else {
                    mButtonOK.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Even with no listener, Cancel still closes the dialog.
                if (mAuthListener != null) {
                    mAuthListener.onCancelAuthListener();
                }
                NetStreamAuthDialog.this.dismiss();
            }
        });
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAuthListener != null) {
                    // Unlike the add dialog, these values are not trimmed, so any leading or
                    // trailing spaces in the password are kept.
                    mAuthListener.onSubmitAuthListener(mUsername.getText().toString(), mPassword.getText().toString(), mURL);
                }
                NetStreamAuthDialog.this.dismiss();
            }
        });

        d.setTitle("인증");
        d.show();
        return d;
    }
}
