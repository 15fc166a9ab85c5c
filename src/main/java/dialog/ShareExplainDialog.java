/*
 * Shows a fixed title and message with an OK button. However the dialog closes, onDismiss forwards
 * the dismissal to the listener set beforehand.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.dordavia.R;

/**
 * Explains sharing before the first share. The listener hears the dismissal.
 */
public class ShareExplainDialog extends DialogFragment {

    private DialogInterface.OnDismissListener dismissListener;

    public static ShareExplainDialog newInstance() {
        return new ShareExplainDialog();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.share_explain_title)
                .setMessage(R.string.share_explain_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // With no listener set, the dismissal goes no further.
        if (null != dismissListener) {
            dismissListener.onDismiss(dialog);
        }
    }
}
