/*
 * Handles a button of the DELIVERED_DENY_CHECK error dialog by opening a second confirmation
 * dialog for the same ticket. Its cancel button only closes the dialog, and its OK button passes
 * this listener to RetryClickListener, which reads the fragment and ticket fields.
 */
package app.config;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;

import app.ticket.Ticket;

import com.dordavia.R;

class ErrorDialogListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        builder.setTitle(resources.getString(R.string.denied));
        builder.setMessage(resources.getString(R.string.denied_warning));
        builder.setNegativeButton(resources.getString(R.string.cancel_login), null);
        builder.setPositiveButton(resources.getString(android.R.string.ok), new RetryClickListener(this));
        builder.create().show();
    }


    ErrorDialogListener(PurigaIdFragment fragment, Resources resources, Ticket ticket) {

        this.fragment = fragment;
        this.resources = resources;
        this.ticket = ticket;
    }

    /**
     * These fields are package-private so RetryClickListener can reach the fragment and the
     * ticket.
     */
    final PurigaIdFragment fragment;
    final Resources resources;
    final Ticket ticket;
}
