/*
 * Inflates the explanation layout with its check box into an alert with one OK button, and
 * forwards the dismissal to the listener. The check box is kept as a field so the listener can
 * read its state once the dialog has closed.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.dordavia.R;

/**
 * Explains buying with tickets, with a "don't show again" check box. The listener hears the
 * dismissal and reads the box through isChecked.
 */
public class PurchaseExplainDialog extends DialogFragment {

    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Set only in onCreateDialog, so calling isChecked before then throws on null.
     */
    private CheckBox checkBox;

    public static PurchaseExplainDialog newInstance() {
        return new PurchaseExplainDialog();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With a null root, the view gets its layout parameters from the dialog once setView
        // places it.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_purchase_explain, null);
        checkBox = (CheckBox) view.findViewById(R.id.dialog_purchase_explain_check);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.purchase_explain_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Forwarded after the fragment's own dismissal handling, whatever closed the dialog.
        if (null != dismissListener) {
            dismissListener.onDismiss(dialog);
        }
    }
}
