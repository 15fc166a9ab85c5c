/*
 * Sets up a PurigaListActivity for its subclasses: grants image-read permission, puts the ticket
 * count on the server for this device's uuid, fetches a session, looks the seal up and launches
 * the list screen with the result. The controller field keeps the ActivityController so tests can
 * drive lifecycle steps such as pause and stop afterwards. messages and ticketIcon read back what
 * the screen shows: the messages of its AlertDialogFragments and the drawable resource of its
 * ticket icon.
 */
package com.dordavia.play;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.config.PrefsHelper;
import app.ticket.Ticket;

import com.dordavia.AppTestBase;

import dialog.AlertDialogFragment;

import httpsession.SessionManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Opens the list screen as the ID form does: a session, the seal looked up on the server, its Ticket in the intent. */
abstract class ListScreenTestBase extends AppTestBase {
    /**
     * Replaced on each open call, so it always controls the most recently opened activity.
     */
    protected ActivityController<PurigaListActivity> controller;

    protected String uuid() {
        return PrefsHelper.getString(app, "uuid");
    }

    protected PurigaListActivity open(String sealId, int tickets) {
        // The permission is granted before launch, so the screen starts with it in place.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Tickets must be on the server before fetchSession, so the session reflects the count.
        server.setTickets(uuid(), tickets);
        SessionManager.getInstance().fetchSession();
        // The looked-up Ticket is passed under "com.dordavia.puriga_info", as the ID form passes
        // it.
        Intent intent = new Intent(app, PurigaListActivity.class).putExtra("com.dordavia.puriga_info", lookUp(sealId));
        controller = Robolectric.buildActivity(PurigaListActivity.class, intent).setup();
        PurigaListActivity activity = controller.get();
        waitFor(() -> true);
        return activity;
    }

    /** The messages of the AlertDialogFragments shown, in order. */
    protected static List<String> messages(PurigaListActivity activity) {
        List<String> messages = new ArrayList<>();
        // Fragments are read from the fragment manager in its own order; fragments of any other
        // type are skipped.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlertDialogFragment) messages.add(f.getArguments().getString("message"));
        }
        return messages;
    }

    protected static int ticketIcon(PurigaListActivity activity) {
        // The shadow records the resource id the ImageView's drawable was created from.
        return shadowOf(((ImageView) activity.findViewById(R.id.ticket_image)).getDrawable()).getCreatedFromResId();
    }
}
