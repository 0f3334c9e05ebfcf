/*
 * Shows loaded posts in a grid, filtered by one of three modes picked from a bottom button bar:
 * all posts, posts whose first category is selected in a category dialog, or favorites, with an
 * optional text search on top. onCreateView starts LoadLogosTask, which first publishes the posts
 * already stored in PostRepository and then, on a fast connection, fetches and imports remote JSON
 * and publishes again. Each delivered result replaces mListComplete and mCategories, refills the
 * grid and rebuilds the category dialog. fillGridViewAdapter is the one place the visible list is
 * computed, from mViewMode, the category selection kept in SharedPreferences, favorites,
 * mSearchActive and mListSearch, so the buttons, dialog, search and favorite code call it after
 * changing that state.
 */
package com.torvorio.nabu.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvorio.nabu.R;
import com.torvorio.nabu.tasks.HttpRequester;
import com.torvorio.nabu.tasks.ImageLoader;
import com.torvorio.nabu.tasks.LogoAdapter;
import com.torvorio.nabu.tasks.Post;
import com.torvorio.nabu.tasks.PostRepository;
import com.torvorio.nabu.utils.Favorites;
import com.torvorio.nabu.utils.Logger;

import de.torvorio.utils.Connectivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kotlin.text.Charsets;

import okio.BufferedSource;

import org.json.JSONException;

public class LogoFragment extends BaseFragment {

    private static final String TAG = "LogoFragment";
    /**
     * When true, fillGridViewAdapter shows mListSearch instead of the current mode's list.
     */
    public boolean mSearchActive;
    /**
     * Resolved in onCreateView and used by activateActionBarButton and deactivateActionBarButton;
     * they stay zero until the view is created.
     */
    int DARKBLUE;
    int ORANGE;
    int WHITE;
    private LinearLayout gridViewContainer;

    /**
     * Every loaded post, replaced as a whole by each load result; all filters read from it.
     */
    private List<Post> mListComplete;
    /**
     * The current mode's list, rebuilt on every fill; in mode 0 it is the same object as
     * mListComplete, and performSearch filters this list.
     */
    private List<Post> mListDisplayed;
    private List<Post> mListSearch;
    /**
     * 0 shows all posts, 1 filters by selected categories, 2 shows favorites; any other value
     * leaves the grid empty.
     */
    private int mViewMode;

    /**
     * Key is the category name shown in the dialog, value is the category id used as the
     * preference key; the TreeMap orders dialog rows by name.
     */
    private TreeMap<String, String> mCategories;

    private View mLogosView;
    private LogoAdapter mAdapter;
    private GridView mGridView;

    /**
     * Rebuilt by setUpCategoryDialog on every load result, and null until the first one arrives.
     */
    private Dialog mCategoryDialog;

    private SharedPreferences mCategoriesSelected;

    /**
     * The post last tapped in the grid.
     */
    private Post mSelectedItem;

    Typeface sourceSans;
    Typeface sourceSansBold;

    /**
     * Kept so onDestroyView can cancel it.
     */
    private LoadLogosTask loadLogosTask;

    public static LogoFragment newInstance() {
        return new LogoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainLayoutID = R.id.fragment_logogrid_framelayout;
        // The file holds the ids of selected categories mapped to true.
        mCategoriesSelected = nabuActivity.getSharedPreferences("Kategorien", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view starts in mode 0, which matches the Alle button that setupBottomActionBar
        // highlights.
        mViewMode = 0;

        if (getActivity() != null) {
            Resources res = getResources();
            // The colors must be read before setupBottomActionBar styles the buttons.
            ORANGE = res.getColor(R.color.orange);
            DARKBLUE = res.getColor(R.color.darkblue);
            WHITE = res.getColor(R.color.white);

            // Inflate the layout for this fragment
            mLogosView = inflater.inflate(R.layout.fragment_logogrid, container, false);

            mGridView = mLogosView.findViewById(R.id.gridview);

            gridViewContainer = mLogosView.findViewById(R.id.gridview_container);

            // These lists stay empty until the task delivers a result, so an earlier fill shows an
            // empty grid.
            mListComplete = new ArrayList<>();
            mListDisplayed = new ArrayList<>();
            mListSearch = new ArrayList<>();
            mCategories = new TreeMap<>();

            // A new task runs for each created view; its results reach onLoadLogoResult on the UI
            // thread, possibly twice.
            loadLogosTask = new LoadLogosTask(this);
            loadLogosTask.execute();

            setupBottomActionBar();

            mGridView.setBackgroundResource(R.drawable.bg_with_gradient);

        } else {
            // Without an attached activity no view is built.
            return null;
        }

        return mLogosView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // cancel(true) interrupts the background work and makes deliverResult drop later progress
        // results, so the destroyed view is not touched.
        if (loadLogosTask != null) loadLogosTask.cancel(true);
        loadLogosTask = null;
    }

    void activateActionBarButton(Button button) {
        button.setBackgroundColor(ORANGE);
        button.setTextColor(WHITE);
    }

    void deactivateActionBarButton(Button button) {
        button.setBackgroundColor(WHITE);
        button.setTextColor(DARKBLUE);
    }

    private void setupBottomActionBar() {

        Button btnAll = gridViewContainer.findViewById(R.id.button_alle);
        Button btnCats = gridViewContainer.findViewById(R.id.button_kategorien);
        Button btnFavo = gridViewContainer.findViewById(R.id.button_favoriten);

        LinearLayout l = gridViewContainer.findViewById(R.id.actionbar);
        final ArrayList<Button> buttons = new ArrayList<>();
        // Each button gets half the app bar height, e.g. 112 px gives 56 px.
        int buttonHeight = nabuActivity.getSupportActionBar().getHeight() / 2;
        // Every child of the action bar layout is cast to Button, so that layout may contain only
        // buttons; the reverse loop only changes the order of the list.
        for (int i = l.getChildCount() - 1; i >= 0; i--) {
            Button button = (Button) l.getChildAt(i);
            button.setHeight(buttonHeight);
            button.setTypeface(sourceSans);
            buttons.add(button);

            if (button.getId() == R.id.button_alle) {
                activateActionBarButton(button);
            } else {
                deactivateActionBarButton(button);
            }
        }

        // The shared tail for all three buttons closes an active search, resets the toolbar items
        // and highlights only the clicked button.
        View.OnClickListener listener = v -> {

            if (mSearchActive) {
                nabuActivity.closeSearch();
            }

            nabuActivity.setupActionBarItems();
            for (Button b : buttons) {
                if (b == v) {
                    activateActionBarButton(b);
                } else {
                    deactivateActionBarButton(b);
                }
            }
        };

        btnAll.setOnClickListener(v -> {

            // The mode is set before the fill because fillGridViewAdapter reads mViewMode.
            setViewMode(0);
            fillGridViewAdapter();
            listener.onClick(v);

        });

        btnCats.setOnClickListener(v -> {

            setViewMode(1);
            fillGridViewAdapter();
            // The dialog only appears once a load result has built it.
            showCategoryDialog();
            listener.onClick(v);

        });

        btnFavo.setOnClickListener(v -> {

            setViewMode(2);
            fillGridViewAdapter();
            listener.onClick(v);

        });
    }

    /**
     * Turning search off refills the grid with the mode's list; turning it on does not refill,
     * because performSearch does that.
     */
    public void setSearchActive(boolean active) {
        mSearchActive = active;
        if (!active) {
            fillGridViewAdapter();
        }
    }

    public void setViewMode(int mode) {
        mViewMode = mode;
    }

    public int getViewMode() {
        return mViewMode;
    }

    /**
     * Runs once with the stored posts and again with the remote ones; it is ignored when the
     * fragment is detached, and rebuilding the dialog picks up new categories.
     */
    private void onLoadLogoResult(final LoadLogosTask.Result result) {
        if (getActivity() != null) {
            mCategories = result.categoriesList;
            mListComplete = result.listComplete;
            fillGridViewAdapter();
            setUpCategoryDialog();
        }
    }

    /**
     * Progress values are Results too, so the stored data can reach the UI before the network
     * request finishes.
     */
    static class LoadLogosTask extends AsyncTask<Void, LoadLogosTask.Result, LoadLogosTask.Result> {

        /**
         * A weak reference lets the fragment be collected while the task still runs.
         */
        private final WeakReference<LogoFragment> logoFragmentRef;
        private final Context applicationContext;
        private final String TAG = "LoadLogosTask";
        private final HttpRequester httpRequester;
        private final PostRepository postRepository;
        private final PostRepository.PostImportCallbacks callback;

        LoadLogosTask(final LogoFragment logoFragment) {
            this.logoFragmentRef = new WeakReference<>(logoFragment);
            // requireContext throws if the fragment is detached; onCreateView only creates the
            // task when an activity is present.
            this.applicationContext = logoFragment.requireContext().getApplicationContext();
            this.httpRequester = new HttpRequester(this.applicationContext);
            this.postRepository = PostRepository.getInstance(logoFragment.requireActivity());
            ImageLoader imageLoader = new ImageLoader(this.applicationContext);
            this.callback = new Callback(imageLoader);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Result... result) {
            if (result.length > 0) {
                deliverResult(result[0]);
            }
        }

        @Override
        protected Result doInBackground(Void... params) {

            // Check if DB has entries
            if (postRepository.allLogos() != null) {
                // Publishing here fills the grid from the database first; allLogos is called a
                // second time to build the Result.
                this.publishProgress(new Result(postRepository.allLogos(), postRepository.allCategories()));
            }

            // A null text comes back when the connection is not fast, on an IOException or for a
            // null source; the task then delivers nothing more and the stored posts stay shown.
            String text = maybeFetchFromRemote();

            return processJSONData(text);
        }

        private String maybeFetchFromRemote() {
            if (Connectivity.isConnectedFast(applicationContext)) {
                try {
                    // try-with-resources closes the source after reading or failing.
                    try (final BufferedSource remoteDataAsSource = httpRequester.getRequestForSource("https://labels.example/api/core/get_posts/?count=150")) {
                        if (remoteDataAsSource == null) {
                            return null;
                        }
                        return remoteDataAsSource.readString(Charsets.UTF_8);
                    }
                } catch (final IOException e) {
                    Logger.d(TAG, "maybeFetchFromRemote", e);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Result result) {
            // A null result is dropped by deliverResult.
            deliverResult(result);
        }

        void deliverResult(final Result result) {

            // After cancel no result reaches the fragment.
            if (isCancelled()) return;

            if (result != null) {
                try {
                    LogoFragment logoFragment = logoFragmentRef.get();
                    // The fragment may already have been collected, and then the result is
                    // discarded.
                    if (logoFragment != null) {
                        logoFragment.onLoadLogoResult(result);
                    }
                } catch (final NullPointerException e) {
                    Logger.d(TAG, "deliverResult", e);
                }
            }
        }

        private Result processJSONData(final String text) {

            if (text == null) {
                return null;
            }

            try {
                // A null list from the repository delivers nothing; categories are read after the
                // import call.
                ArrayList<Post> listResult = postRepository.processJSONData(text, callback);
                if (listResult == null) {
                    return null;
                } else {
                    return new Result(listResult, postRepository.allCategories());
                }
            } catch (final JSONException e) {
                Logger.d(TAG, "processJSONData", e);
            }

            return null;
        }

        static class Result {

            private final List<Post> listComplete;

            private final TreeMap<String, String> categoriesList;

            public Result(List<Post> listResult, TreeMap<String, String> categories) {
                listComplete = listResult;
                categoriesList = categories;
            }
        }

        /**
         * onPost asks the image loader for each post's image with no target view, and isCancelled
         * always answers false.
         */
        static class Callback implements PostRepository.PostImportCallbacks {

            private final ImageLoader imageLoader;

            Callback(ImageLoader imageLoader) {
                this.imageLoader = imageLoader;
            }

            @Override
            public void onPost(final Post post) {
                // Pre-fill ImageCache
                imageLoader.displayImage(post.imageUrl, null);
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        }
    }

    public void fillGridViewAdapter() {

        // A fresh list is built on each call, except in mode 0, which reuses mListComplete.
        mListDisplayed = new ArrayList<>();

        //Kategorien
        if (mViewMode == 1) {

            Map<String, ?> categories = mCategoriesSelected.getAll();

            // An empty selection means no filter, for example after the "all" checkbox is
            // unchecked.
            if (categories.isEmpty()) {
                mListDisplayed.addAll(mListComplete);
            } else {

                //from complete list only those are displayed of which the given category is set to true in categories
                for (int i = 0, listCompleteSize = mListComplete.size(); i < listCompleteSize; i++) {

                    Post recentPost = mListComplete.get(i);

                    Post.Category[] fetchedPostCategories = recentPost.categories;

                    // Only the first category counts: with categories [7, 12] and preferences
                    // {"7": true} the post is shown, with {"12": true} it is not; a post with no
                    // categories never shows while any selection exists.
                    if (fetchedPostCategories.length > 0) {
                        String firstCategoryId = String.valueOf(fetchedPostCategories[0].id);
                        // Values stored by editLogoCategories are Boolean true, so equals(true)
                        // matches them through autoboxing.
                        Object isCategorySelected = categories.get(firstCategoryId);

                        if (isCategorySelected != null) {
                            if (isCategorySelected.equals(true)) {
                                mListDisplayed.add(recentPost);
                            }
                        }
                    }
                }
            }
        }

        // Favoriten
        else if (mViewMode == 2) {

            for (int i = 0, listCompleteSize = mListComplete.size(); i < listCompleteSize; i++) {
                // A post shows when mFavorites.get on its id is true.
                if (mFavorites.get(mListComplete.get(i).id)) {
                    mListDisplayed.add(mListComplete.get(i));
                }
            }
        }

        // Alle Logos
        else if (mViewMode == 0) {
            // This assigns the same object, not a copy.
            mListDisplayed = mListComplete;
        }


        List<Post> listForDisplay = mListDisplayed;

        // Search overrides the mode; mListSearch was filtered from the mListDisplayed of an
        // earlier call.
        if (mSearchActive) {
            listForDisplay = mListSearch;
        }

        // The adapter is created once and later only handed the new list; nabuActivity is used
        // when getActivity is null.
        if (mAdapter == null) {
            if (getActivity() == null) {
                mAdapter = new LogoAdapter(nabuActivity, listForDisplay);
            } else {
                mAdapter = new LogoAdapter(getActivity(), listForDisplay);
            }
        } else {
            mAdapter.setList(listForDisplay);
        }

        // Captured so that a click position indexes the same list the adapter was given.
        final List<Post> clickListenerList = listForDisplay;

        mGridView = mLogosView.findViewById(R.id.gridview);

        // The item listener is replaced on every fill.
        mGridView.setOnItemClickListener((parent, v, position, id) -> {

            Post recentPost = clickListenerList.get(position);
            openDetailView(recentPost);

            mSelectedItem = recentPost;
        });

        mGridView.setAdapter(mAdapter);
    }

    @Override
    public void openDetailView(Post post) {
        // An active search is closed before the detail view opens.
        if (mSearchActive) {
            nabuActivity.closeSearch();
        }
        super.openDetailView(post);
    }

    /**
     * This does not set mSearchActive, so its results only appear while search is active.
     */
    public void performSearch(String searchStr) {

        if (mListSearch == null) {
            mListSearch = new ArrayList<>();
        }

        // reset list
        mListSearch.clear();

        // An empty query gives a copy of the full list, whatever the mode.
        if (searchStr.isEmpty()) {
            mListSearch = new ArrayList<>(mListComplete);
        } else {
            // The query is lowercased in the default locale and post text in German, so "Logo"
            // matches the title "NEUES LOGO".
            String search = searchStr.toLowerCase();


            for (int i = 0, listDisplayedSize = mListDisplayed.size(); i < listDisplayedSize; i++) {

                Post post = mListDisplayed.get(i);

                String title = post.title.toLowerCase(Locale.GERMAN);
                String content = post.content.toLowerCase(Locale.GERMAN);

                // The else-if adds a post that matches in both title and content only once.
                if (title.contains(search)) {
                    mListSearch.add(post);
                } else if (content.contains(search)) {
                    mListSearch.add(post);
                }

            }
        }

        fillGridViewAdapter();

    }

    public void setUpCategoryDialog() {

        // A new dialog is built on every call and replaces the previous instance.
        mCategoryDialog = new Dialog(requireActivity(), R.style.FullHeightDialog);
        mCategoryDialog.setContentView(R.layout.dialog_categories);

        Drawable background = new ColorDrawable(getResources().getColor(R.color.white));
        // Alpha 220 of 255 leaves the white backdrop about 86% opaque.
        background.setAlpha(220);
        mCategoryDialog.getWindow().setBackgroundDrawable(background);

        TextView title = mCategoryDialog.findViewById(R.id.dialog_categories_title);
        title.setTypeface(sourceSansBold);

        LinearLayout layout = mCategoryDialog.findViewById(R.id.dialog_categories_layout);
        LayoutInflater li = LayoutInflater.from(requireActivity());

        TextView showAll = mCategoryDialog.findViewById(R.id.dialog_categories_text_all);
        showAll.setTypeface(sourceSansBold);

        final ArrayList<CheckBox> categoryCheckboxes = new ArrayList<>();
        final CheckBox allCheckbox = mCategoryDialog.findViewById(R.id.dialog_categories_checkbox_all);

        for (Map.Entry<String, String> mapEntry : mCategories.entrySet()) {

            // With attachToRoot true, inflate returns the parent layout, so its last child is the
            // row just added.
            LinearLayout newCat = (LinearLayout) li.inflate(R.layout.dialog_category, layout, true);
            newCat = (LinearLayout) newCat.getChildAt(newCat.getChildCount() - 1);
            TextView text = newCat.findViewById(R.id.dialog_categories_text);
            text.setTypeface(sourceSans);
            text.setText(mapEntry.getKey());

            final CheckBox checkbox = newCat.findViewById(R.id.dialog_categories_checkbox);
            categoryCheckboxes.add(checkbox);

            // The checkbox state is restored before the listener is attached, so restoring neither
            // writes preferences nor refills the grid.
            if (mCategoriesSelected.contains(mapEntry.getValue())) {
                checkbox.setChecked(true);
            }

            checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // editLogoCategories already refills, so the grid is filled twice here; unchecking
                // any category also clears the "all" box.
                editLogoCategories(mapEntry.getValue(), isChecked);
                fillGridViewAdapter();
                if (!isChecked) {
                    allCheckbox.setChecked(false);
                }
            });
        }

        int numberChecked = 0;
        for (CheckBox cb : categoryCheckboxes) {
            if (cb.isChecked()) numberChecked++;
        }
        // With 5 categories, 0 or 5 checked ticks "all" (both show every post), while 3 checked
        // leaves it unticked.
        allCheckbox.setChecked(numberChecked == 0 || numberChecked == categoryCheckboxes.size());

        // An OnClickListener fires only on user clicks, so the setChecked(false) from a category
        // listener does not uncheck everything; each setChecked here fires that category's
        // listener, writing preferences per category.
        allCheckbox.setOnClickListener(v -> {
            CheckBox checkbox = (CheckBox) v;
            for (CheckBox cb : categoryCheckboxes) {
                cb.setChecked(checkbox.isChecked());
            }
        });

        Button showButton = mCategoryDialog.findViewById(R.id.dialog_categories_button);
        // Closes the dialog that holds this button, even after mCategoryDialog was rebuilt.
        final Dialog categoryDialog = mCategoryDialog;
        // Refills the grid, then dismisses the dialog this button belongs to.
        showButton.setOnClickListener(v -> {
            fillGridViewAdapter();
            categoryDialog.dismiss();
        });
    }

    @Override
    public void callFunctionFromWebView(String function, String[] arguments) {

        Logger.d(TAG, "callFunctionFromWebView " + function + "(" + TextUtils.join(",", arguments) + ")");

        if (function.equals("setFavorite")) {
            Favorites.getInstance(requireContext()).set(arguments[1], true);
            fillGridViewAdapter();
        } else if (function.equals("unsetFavorite")) {
            Favorites.getInstance(requireContext()).set(arguments[1], false);
            fillGridViewAdapter();
        }

    }

    /**
     * Checking stores true and unchecking removes the key, so no selection leaves the preferences
     * empty; apply updates the in-memory map at once, so the fill right after sees it.
     */
    private void editLogoCategories(String categoryId, boolean checkedBoolean) {

        SharedPreferences.Editor editor = mCategoriesSelected.edit();

        if (checkedBoolean) {
            editor.putBoolean(categoryId, true);
        } else {
            editor.remove(categoryId);
        }

        editor.apply();

        fillGridViewAdapter();
    }

    /**
     * Builds and shows a translucent loading dialog styled like the category dialog.
     */
    private void showProgressDialog() {

        Dialog progressDialog = new Dialog(requireActivity(), R.style.FullHeightDialog);
        progressDialog.setContentView(R.layout.dialog_load_grid);

        Drawable background = new ColorDrawable(getResources().getColor(R.color.white));
        background.setAlpha(220);
        progressDialog.getWindow().setBackgroundDrawable(background);

        TextView title = progressDialog.findViewById(R.id.dialog_gridload_title);
        TextView text = progressDialog.findViewById(R.id.dialog_gridload_text);

        title.setTypeface(sourceSans);
        text.setTypeface(sourceSans);

        progressDialog.show();
    }

    /**
     * Does nothing before the first load result has built the dialog.
     */
    public void showCategoryDialog() {
        if (mCategoryDialog != null) {
            mCategoryDialog.show();
        }
    }

    /**
     * Set by grid clicks or by setSelectedItem.
     */
    public Post getSelectedItem() {
        return mSelectedItem;
    }

    public void setSelectedItem(Post post) {
        mSelectedItem = post;
    }

}
