/*
 * Checks the logo grid's filters against the server's six posts: the category dialog, the
 * favourites button, the all button and the toolbar search. Category choices are expected in the
 * "Kategorien" preferences and favourites come from Favorites. Each assertion reads the grid's
 * titles through gridTitles.
 */
package com.torvorio.nabu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.torvorio.nabu.utils.Favorites;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LogoFragmentTest extends AppTestSupport {

    /**
     * Finds a category's checkbox by the label text of its dialog row. Rows without a
     * dialog_categories_text view are skipped, and an unknown name fails the test.
     */
    private static CheckBox categoryBox(Dialog dialog, String name) {
        LinearLayout rows = dialog.findViewById(R.id.dialog_categories_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.dialog_categories_text);
            if (text != null && text.getText().toString().equals(name)) {
                return rows.getChildAt(i).findViewById(R.id.dialog_categories_checkbox);
            }
        }
        throw new AssertionError("no category " + name);
    }

    @Test
    public void viewModesShowAllOneCategoryByItsFirstCategoryAndFavorites() {
        NabuActivity activity = startWithServerPosts();

        activity.findViewById(R.id.button_kategorien).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No stored choice shows every post, and the "all" box reads checked.
        assertEquals(6, gridTitles(activity).size());
        CheckBox all = dialog.findViewById(R.id.dialog_categories_checkbox_all);
        assertTrue(all.isChecked());
        // One child of the row container is not a category row, so the child count minus one gives
        // the four categories.
        assertEquals(4, ((LinearLayout) dialog.findViewById(R.id.dialog_categories_layout)).getChildCount() - 1);

        // Fairtrade's second category is Textilien: only the first one decides.
        categoryBox(dialog, "Textilien").setChecked(true);
        // Applying the choice must close the dialog and filter the grid to the posts whose first
        // category was checked.
        dialog.findViewById(R.id.dialog_categories_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList("GOTS"), gridTitles(activity));
        // The choice is stored under the checked category's id as key, here "5", mapped to true.
        assertEquals(true, activity.getSharedPreferences("Kategorien", Context.MODE_PRIVATE).getAll().get("5"));

        // Id "103" is marked directly in Favorites, so the favourites view is expected to show
        // only Blauer Engel.
        Favorites.getInstance(activity).set("103", true);
        activity.findViewById(R.id.button_favoriten).performClick();
        assertEquals(Collections.singletonList("Blauer Engel"), gridTitles(activity));

        // The all button must show every post again, despite the category choice stored above.
        activity.findViewById(R.id.button_alle).performClick();
        assertEquals(6, gridTitles(activity).size());
    }

    @Test
    public void searchFiltersByTitleAndContentAndClosingRestoresTheList() {
        NabuActivity activity = startWithServerPosts();
        // The search item is found through the toolbar's menu, and expandActionView opens its
        // SearchView as a tap would.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView searchView = (SearchView) item.getActionView();

        // Matching must ignore case: "ENGEL" finds "Blauer Engel".
        searchView.setQuery("ENGEL", false);
        assertEquals(Collections.singletonList("Blauer Engel"), gridTitles(activity));
        // "Kleidung" stands only in GOTS's content.
        searchView.setQuery("kleidung", false);
        assertEquals(Collections.singletonList("GOTS"), gridTitles(activity));
        // An empty query restores the full list.
        searchView.setQuery("", false);
        assertEquals(6, gridTitles(activity).size());

        searchView.setQuery("demeter", false);
        assertEquals(Arrays.asList("Demeter"), gridTitles(activity));
        // Collapsing the search after a filtering query must also bring back all six posts.
        item.collapseActionView();
        assertEquals(6, gridTitles(activity).size());
    }
}
