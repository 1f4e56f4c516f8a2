/*
 * Follows the launcher's redirect to sign-in and prints the institutes that screen lists,
 * asserting only that the redirect targets SelectInstituteActivity.
 */
package com.zenvolor.eyoklama;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start: runs the launcher under Robolectric against the server stand-in and prints
 * what the sign-in screen it opens shows.
 */
public class StartAppExample extends AppTestBase {

    @Test
    public void startsTheLauncher() {
        // With no account signed in, create alone makes MainActivity hand off to sign-in.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectInstituteActivity.class.getName(), next.getComponent().getClassName());

        // Robolectric records the started intent without launching it, so the sign-in screen is
        // started by hand from that intent.
        SelectInstituteActivity signIn = start(SelectInstituteActivity.class, next);
        ListView list = signIn.findViewById(R.id.lvInstitutes);
        // Waits until the list holds at least one institute, since printing earlier would show
        // nothing.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        System.out.println("Server stand-in: " + server.url());
        System.out.println("Screen: " + signIn.getClass().getSimpleName());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.txtInstituteName);
            System.out.println("  institute: " + name.getText());
        }
    }
}
