/*
 * Checks that the package's launcher intent targets HomeActivity, and that a home screen built
 * from that intent shows the login and join buttons. It runs on plain Robolectric, without the
 * shared web test base, so no service or login is involved.
 */
package com.oblerex.conferencecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherIntentOpensHomeWithItsButtons() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.oblerex.conferencecloud");
        // getLaunchIntentForPackage gives null when no launcher activity is declared, so this
        // checks the manifest.
        assertNotNull(launch);
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.button_login).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.button_join).getVisibility());
        // Nothing is saved yet, so there is nothing to clear.
        assertEquals(View.GONE, home.findViewById(R.id.button_clear).getVisibility());
    }
}
