/*
 * Shows a delete confirmation with yes and no buttons. Only the positive button calls mListener,
 * which the caller assigns before showing the dialog.
 */
package com.galmenia.dxplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class YesNoDialog extends DialogFragment {

    OnYesClickListener mListener;

    interface OnYesClickListener {
        public void onYesClickListener();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle("정말로 삭제하시겠습니까?");
        // 버튼을 클릭했을때 동작
        alertDialogBuilder.setPositiveButton("예", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (mListener != null) {
                    mListener.onYesClickListener();
                }
                dialog.dismiss();
            }
        });
        // With a null listener, the negative button just closes the dialog and makes no callback.
        alertDialogBuilder.setNegativeButton("아니오", null);

        // 다이얼로그를 생성해 반환한다
        return alertDialogBuilder.create();
    }
}
