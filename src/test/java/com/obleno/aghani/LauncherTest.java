/*
 * Checks where each of the Launcher list's six entries leads by setting up a fresh activity,
 * clicking an entry and returning the activity intent it started, or null when none was. The
 * package manager and the build manufacturer are set up per test to steer which store link is
 * chosen.
 */
package com.obleno.aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent choose(int position) {
        // A new activity per call, so each click starts from a freshly set up screen.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView list = launcher.getListView();
        assertEquals(6, list.getAdapter().getCount());
        list.performItemClick(null, position, position);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensAScreen() {
        assertEquals(Audio63144.class.getName(), choose(0).getComponent().getClassName());
    }

    @Test
    public void storePageFallsBackToTheWebWhenNoStoreAnswers() {
        // With no activity registered for the store scheme, entry 4 is expected to fall back to a
        // plain VIEW of the web page.
        Intent intent = choose(4);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.obleno.aghani",
                intent.getDataString());
    }

    @Test
    public void storePageOpensTheStoreApp() {
        // The DEFAULT category is needed for an implicit VIEW intent to resolve to the registered
        // activity; once it does, entry 5 is expected to use the market: link.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("store", "store.Main"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("store", "store.Main"), filter);
        assertEquals("market://developer?id=Obleno", choose(5).getDataString());
    }

    @Test
    public void amazonDeveloperLinkHasNoPackageAndOnlyToasts() {
        // With this manufacturer set, entry 5 is expected to start nothing and only show the
        // string resource as a toast.
        ShadowBuild.setManufacturer("Amazon");
        assertNull(choose(5));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
