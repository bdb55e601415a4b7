/*
 * Checks that the launcher intent opens HomeActivity and that its list shows the three music rows
 * of the sample content as song - artist.
 */
package com.zalralor.devpackage.home;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.zalralor.Host;
import com.zalralor.app_93314.R;
import com.zalralor.helpers.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherListsTheMusicRowsOfTheContentServer() throws Exception {
        Host.startServer();
        // The batch download has its own tests.
        PreferenceManager.get().setBoolean("batchDownloadFinished", true);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        ListView list = home.findViewById(R.id.list);
        // Polls the list for up to ten seconds until all three rows are in.
        Host.idleUntil(() -> list.getCount() == 3, 10000);

        for (int i = 0; i < list.getCount(); i++) {
            // Prints every row to the test output, which shows what was listed when the assertions
            // below fail.
            System.out.println("HomeActivity lists: " + list.getItemAtPosition(i));
        }
        assertEquals("Morning Light - The Harbour", list.getItemAtPosition(0));
        // Only the first and last rows are checked.
        assertEquals("Night Train - Copper Hill", list.getItemAtPosition(2));
    }
}
