/*
 * Robolectric tests of NabuActivity from start-up: the three tabs and the page kept across
 * recreation, the first-run dialog, filling the grid offline from bundled data and then from the
 * server, and sharing a post from its opened page. Each test starts the activity through
 * AppTestSupport, which resets the repository and sets up Wi-Fi before the test runs.
 */
package com.torvorio.nabu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NabuActivityTest extends AppTestSupport {

    @Test
    public void startsWithThreeTabsOnTheLogoGridAndKeepsThePageOnRecreation() {
        ActivityController<NabuActivity> controller = start();
        NabuActivity activity = controller.get();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(3, bar.getTabCount());
        assertEquals("Kamera", bar.getTabAt(0).getText());
        assertEquals("Siegel", bar.getTabAt(1).getText());
        assertEquals("Info", bar.getTabAt(2).getText());
        // The middle tab, Siegel, is selected at start, and the pager's current item must match
        // it.
        assertEquals(1, bar.getSelectedNavigationIndex());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(activity.getString(R.string.app_name), bar.getTitle());

        // Selecting the Info tab moves the pager through TabListener. recreate() then destroys and
        // rebuilds the activity, and both the pager and the selected tab must still be on index 2.
        bar.selectTab(bar.getTabAt(2));
        idle();
        controller.recreate();
        idle();
        NabuActivity recreated = controller.get();
        assertEquals(2, ((ViewPager) recreated.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(2, recreated.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void firstRunDialogShowsOnceAndOkClosesIt() {
        NabuActivity activity = start().get();
        // The dialog is a field of the activity, so the test can inspect it directly.
        assertTrue(activity.firstRunDialog.isShowing());
        TextView text = activity.firstRunDialog.findViewById(R.id.dialog_firstload_text);
        assertTrue(text.getText().toString().startsWith("Willkommen"));
        activity.firstRunDialog.findViewById(R.id.dialog_firstload_ok).performClick();
        assertFalse(activity.firstRunDialog.isShowing());

        // A second start in the same test is expected to find the first run recorded and leave the
        // field null.
        assertNull(start().get().firstRunDialog);
    }

    @Test
    public void gridFillsFromTheBundledDataOfflineThenFromTheServer() {
        // Type -1 installs no active network, so the activity has to use its bundled data.
        setNetwork(-1, 0);
        NabuActivity offline = start().get();
        // Offline gives five posts, against six once the server has answered.
        waitFor("the bundled posts", () -> gridTitles(offline).size() == 5);
        assertEquals("EU-Bio-Siegel", gridTitles(offline).get(0));
        // The bundled page zips are unpacked and named after their posts.
        assertTrue(new File(NabuActivity.CACHE_FOLDER, "fairtrade.zip").exists());

        // Back online, a new activity must replace the bundled list with the server's six posts.
        setNetwork(android.net.ConnectivityManager.TYPE_WIFI, 0);
        NabuActivity online = startWithServerPosts();
        assertEquals(6, gridTitles(online).size());
        GridView grid = online.findViewById(R.id.gridview);
        // Waits until ImageLoader's background download has posted a bitmap to the first tile's
        // ImageView.
        waitFor("a tile's image", () -> grid.getChildCount() > 0
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.logo_item_image)).getDrawable() != null);
        assertEquals("EU-Bio-Siegel",
                ((TextView) grid.getChildAt(0).findViewById(R.id.logo_item_title)).getText().toString());
    }

    @Test
    public void shareSendsThePostsUrlAndImage() {
        NabuActivity activity = startWithServerPosts();
        GridView grid = activity.findViewById(R.id.gridview);
        // Clicking position 2 is expected to open the Blauer Engel page.
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        waitForPage(activity, "/blauer-engel/index.html");

        // The share result is polled for, because the chooser is started only after work that may
        // not have finished when the click returns.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        waitFor("the chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.sharing_email_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text must carry the post's web address.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://labelcheck.example/blauer-engel/"));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(image);
        // The image must go out as a content URI, and the file written at share/Siegel.jpg in the
        // cache folder must not be empty.
        assertEquals("content", image.getScheme());
        assertTrue(new File(NabuActivity.CACHE_FOLDER, "share/Siegel.jpg").length() > 0);
    }
}
