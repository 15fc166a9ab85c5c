/*
 * Builds a single-button dialog whose message is the diagnosis_text string filled with the app
 * version, the user agent, the stored "uuid" preference and the current session.
 */
package diagnosis;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.config.PrefsHelper;
import app.util.DeviceUtils;
import httpsession.SessionManager;

import com.dordavia.R;

/**
 * Shows the device's diagnosis text: app version, user agent, uuid and the current session.
 */
public class DeviceDiagnosisDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireActivity();
        // The four values fill the format's placeholders in this order. String.valueOf turns a
        // missing session into the text "null".
        String text = getString(R.string.diagnosis_text,
                DeviceUtils.getAppVersion(context),
                DeviceUtils.buildUserAgent(context),
                PrefsHelper.getString(context, "uuid"),
                String.valueOf(SessionManager.getInstance().getSession()));
        return new AlertDialog.Builder(context)
                .setTitle(R.string.diagnosis_title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
