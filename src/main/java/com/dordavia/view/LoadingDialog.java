/*
 * Builds a modal progress dialog in code with the ProgressDialogTheme style; onCreate assembles a
 * vertical LinearLayout as its content. The constructor blocks cancellation by the back key and by
 * outside touches, so the dialog closes only when code dismisses or cancels it. Which views appear
 * depends on the message and determinate fields as they are when onCreate runs. No other shown
 * code reads those fields, so later changes do not alter a layout already built.
 */
package com.dordavia.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordavia.R;

public class LoadingDialog extends Dialog {
    private String message;
    private ProgressBar progressBar;
    private Button cancelButton;
    private boolean determinate = false;

    public LoadingDialog(Context context) {
        super(context, R.style.ProgressDialogTheme);
        lockDialog();
    }

    private void lockDialog() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout.LayoutParams llp;
        Resources res;
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        // The white label is added only when a message is set. With a null message, the spinner
        // becomes the top view.
        if (null != message) {
            TextView tv = new TextView(getContext());
            tv.setTextColor(Color.WHITE);
            tv.setText(message);
            llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.gravity = Gravity.CENTER_HORIZONTAL;
            view.addView(tv, llp);
        }
        // The indeterminate spinner is always added, whether or not the horizontal bar below it is
        // shown.
        ProgressBar pb = new ProgressBar(getContext());
        pb.setIndeterminate(true);
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        view.addView(pb, llp);
        // In determinate mode, a horizontal bar and a cancel button are stacked under the spinner.
        // Both are kept in fields so they can be reached after creation.
        if (determinate) {
            progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            res = getContext().getResources();
            // getDimension returns pixels as a float, and the cast truncates; for example 200.7
            // becomes 200.
            int size = (int) res.getDimension(R.dimen.progress_bar_width);
            int margin = (int) res.getDimension(R.dimen.progress_margin);
            llp = new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.gravity = Gravity.CENTER_HORIZONTAL;
            // The bar gets the same margin on all four sides, which separates it from both the
            // spinner and the button.
            llp.setMargins(margin, margin, margin, margin);
            view.addView(progressBar, llp);

            cancelButton = new Button(getContext());
            cancelButton.setText(getContext().getString(R.string.cancel));
            cancelButton.setBackgroundResource(R.drawable.btn_cancel_background);
            cancelButton.setTextColor(getContext().getResources().getColorStateList(R.color.btn_cancel_text));
            // The size variable is reused here for the button's height, while its width wraps its
            // text.
            size = (int) res.getDimension(R.dimen.progress_button_height);
            llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, size);
            llp.gravity = Gravity.CENTER_HORIZONTAL;
            view.addView(cancelButton, llp);
        }
        // Each run of onCreate builds a fresh set of child views and replaces any earlier content
        // view.
        setContentView(view);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
