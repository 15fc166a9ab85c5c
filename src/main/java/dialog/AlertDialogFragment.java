/*
 * Builds a two-button alert from four strings kept in the fragment arguments, so they are still
 * there when the dialog is rebuilt. Both buttons route to this fragment's onClick, which forwards
 * the click to the listener given through setOnButtonClickListener.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A message dialog with a positive and an optional negative button (a null label hides a button).
 * The listener gets the button as DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public interface DialogClickListener {
        void onClick(AlertDialogFragment dialog, int which);
    }

    /**
     * Held only on this instance, not in the arguments. With none set, a click just closes the
     * dialog.
     */
    private DialogClickListener listener;

    public static AlertDialogFragment newInstance(String title, String message, String positive, String negative) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positive", positive);
        args.putString("negative", negative);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnButtonClickListener(DialogClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments come from newInstance. A fragment created without it has none, and the
        // getString calls below throw.
        Bundle args = getArguments();
        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getString("positive"), this)
                .setNegativeButton(args.getString("negative"), this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (null != listener) {
            listener.onClick(this, which);
        }
    }
}
