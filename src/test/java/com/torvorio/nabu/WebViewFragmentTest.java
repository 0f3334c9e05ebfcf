/*
 * Drives NabuActivity from grid tiles and info entries to pages shown in the fragment tagged
 * webview, then checks the action bar, the cache folder, the ETag preferences and the toasts. Each
 * test starts the activity through the shared test support, opens a page by clicking a grid child
 * or an info view, and waits for that page before asserting. idle() follows Up, Back and tab
 * changes so that queued main-thread work has run before state is read. The zip dialog count
 * covers every such dialog shown in the test, so it adds up over all the pages a test opens.
 */
package com.torvorio.nabu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.torvorio.nabu.fragments.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest extends AppTestSupport {

    /**
     * getChildAt counts only laid-out children, so position must be a tile the grid has already
     * made a view for; the click passes that view, the position and id 0 as an adapter view would.
     */
    private static void openTile(NabuActivity activity, int position) {
        GridView grid = activity.findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(position), position, 0);
    }

    /**
     * Only dialogs holding the zip-loading text view are counted, so other dialogs shown in the
     * same test don't change the number.
     */
    private static long zipDialogsShown() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.dialog_zipload_text) != null).count();
    }

    @Test
    public void tileOpensItsDownloadedPageAndUpReturnsToTheGrid() {
        NabuActivity activity = startWithServerPosts();
        openTile(activity, 1);
        String url = waitForPage(activity, "/fairtrade/index.html");
        // Both sides are compared as URI paths, so the shown URL must point at index.html inside
        // the unpacked fairtrade folder of CACHE_FOLDER.
        assertEquals(new File(NabuActivity.CACHE_FOLDER, "fairtrade/index.html").toURI().getPath(),
                android.net.Uri.parse(url).getPath());
        // This is the first open in the test, so exactly one zip-loading dialog must have
        // appeared.
        assertEquals(1, zipDialogsShown());
        assertEquals("Fairtrade", activity.getSupportActionBar().getTitle());
        // The preferences file ETag keeps the tag under the zip's URL; it must begin with a quote,
        // as an HTTP entity tag does, so the empty default fails.
        assertTrue(activity.getSharedPreferences("ETag", 0).getString("https://labelcheck.example/fairtrade.zip", "").startsWith("\""));

        activity.onSupportNavigateUp();
        idle();
        // After Up no page URL is left and the bar's title is back to the app name.
        assertNull(pageUrl(activity));
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());

        // Back from a reopened page leaves the bar as Up does.
        openTile(activity, 1);
        waitForPage(activity, "/fairtrade/index.html");
        activity.onBackPressed();
        idle();
        assertNull(pageUrl(activity));
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        // After Back the toolbar menu must also be in its grid state, with search shown and share
        // hidden.
        Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.action_search).isVisible());
        assertFalse(menu.findItem(R.id.action_share).isVisible());
    }

    @Test
    public void unchangedOrOfflinePagesComeFromTheCacheAndMissingOnesToast() throws Exception {
        NabuActivity activity = startWithServerPosts();
        openTile(activity, 0);
        waitForPage(activity, "/bio-siegel/index.html");
        activity.onSupportNavigateUp();
        idle();
        // The server answers 304 to the stored ETag: the cached folder is shown, not downloaded anew.
        File index = new File(NabuActivity.CACHE_FOLDER, "bio-siegel/index.html");
        // The cached page is overwritten by hand: it keeps this text, and the count stays at one
        // dialog, only if the second open skips unpacking a new zip.
        Files.writeString(index.toPath(), "<p>cached</p>");
        openTile(activity, 0);
        waitForPage(activity, "/bio-siegel/index.html");
        assertEquals("<p>cached</p>", Files.readString(index.toPath()));
        assertEquals(1, zipDialogsShown());

        // Offline, the bundled zip of a post is unpacked and shown.
        setNetwork(-1, 0);
        activity.onSupportNavigateUp();
        idle();
        // Tile 3, gots, was never opened in this test, so while offline its page can come only
        // from the bundled zip.
        openTile(activity, 3);
        waitForPage(activity, "/gots/index.html");

        // Offline with nothing cached: the "not connected" toast.
        ShadowToast.reset();
        ActionBar bar = activity.getSupportActionBar();
        bar.selectTab(bar.getTabAt(2));
        idle();
        activity.findViewById(R.id.info_imprint).performClick();
        // The toast is awaited rather than read at once, because it need not be shown by the time
        // performClick returns.
        waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error_loading_zip_content_not_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageCallsSetAndUnsetFavoritesAndSwitchTabs() {
        NabuActivity activity = startWithServerPosts();
        openTile(activity, 4);
        waitForPage(activity, "/natrue/index.html");
        WebViewFragment page = (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("webview");
        // setFavorite with 105 makes the Favoriten grid list only NATRUE, so 105 is the id the app
        // resolves to that post.
        page.callFunction("setFavorite", "105");
        activity.findViewById(R.id.button_favoriten).performClick();
        assertEquals(Collections.singletonList("NATRUE"), gridTitles(activity));
        page.callFunction("unsetFavorite", "105");
        // The grid empties without another click on the button, so the favorites list follows
        // unsetFavorite by itself.
        assertEquals(Collections.emptyList(), gridTitles(activity));

        ActionBar bar = activity.getSupportActionBar();
        bar.selectTab(bar.getTabAt(2));
        idle();
        activity.findViewById(R.id.info_about).performClick();
        waitForPage(activity, "/ueber-diese-app/index.html");
        // The fragment is looked up again because the about page may sit in a new fragment under
        // the same tag.
        page = (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("webview");
        page.callFunction("gotoSiegelTab", "");
        idle();
        // gotoSiegelTab must move both the pager and the bar's selected tab to index 1; checking
        // both catches one moving without the other.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(1, bar.getSelectedNavigationIndex());
    }

    @Test
    public void infoEntryOpensItsPage() {
        NabuActivity activity = start().get();
        ActionBar bar = activity.getSupportActionBar();
        // Tab 2 holds the info entries, among them the contact entry clicked below.
        bar.selectTab(bar.getTabAt(2));
        idle();
        TextView contact = activity.findViewById(R.id.info_contact);
        contact.performClick();
        waitForPage(activity, "/kontakt/index.html");
        assertEquals("Kontakt", bar.getTitle());
    }
}
