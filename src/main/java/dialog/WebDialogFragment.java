/*
 * Keeps the url and title in the fragment arguments. Each time the dialog is built, it creates a
 * WebView, starts loading the url and uses the view as the dialog's content.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

/**
 * Shows a page in a WebView inside a dialog, with the given title (none when null).
 */
public class WebDialogFragment extends DialogFragment {

    public static WebDialogFragment newInstance(String url, String title) {
        WebDialogFragment fragment = new WebDialogFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A new WebView is made per onCreateDialog, so a rebuilt dialog loads the page again from
        // the start.
        WebView webView = new WebView(requireActivity());
        webView.loadUrl(args.getString("url"));
        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString("title"))
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
