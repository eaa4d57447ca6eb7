/*
 * Checks that the compiled R constants match the ids that resources resolve by name, and that
 * app_name reads "Taxi".
 */
package org.welnedor.android.taxi;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void appResourcesKeepTheIdsOfR() {
        Context context = RuntimeEnvironment.getApplication();
        // getIdentifier looks the name up at run time, so equality shows the R constant and the
        // packaged resource are the same entry.
        assertEquals(R.string.app_name, context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
        assertEquals("Taxi", context.getString(R.string.app_name));
        assertEquals(R.mipmap.ic_launcher, context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName()));
    }
}
