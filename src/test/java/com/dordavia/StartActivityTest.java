package com.dordavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import httpsession.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartActivityTest extends AppTestBase {

    @Test
    public void firstLaunchShowsLoginAndStartWithoutRegisteringOpensMenu() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.cluster_register) != null);

        activity.findViewById(R.id.cluster_register).performClick();
        waitFor(() -> shadowOf(activity).getNextStartedActivity() != null || activity.isFinishing());

        assertTrue(activity.isFinishing());
        assertEquals(0, SessionManager.getInstance().getSession().getAuth());
    }
}
