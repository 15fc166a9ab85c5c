/*
 * Sends the deny request for the ticket's seal ID through the fragment's submitSealId with type 1,
 * the value PurigaIdFragment names RESULT_TYPE_NORMAL.
 */
package app.config;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        errorListener.fragment.submitSealId(errorListener.ticket.getSealId(), 1);
    }


    RetryClickListener(ErrorDialogListener errorListener) {

        this.errorListener = errorListener;
    }

    final ErrorDialogListener errorListener;
}
