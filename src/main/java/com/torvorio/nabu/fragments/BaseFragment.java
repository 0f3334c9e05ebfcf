/*
 * Base for the app's tab fragments. On attach it keeps the hosting NabuActivity and its Favorites.
 * It offers helpers that put a WebViewFragment in place of the subclass's container, either for a
 * post, for a fallback page or for any zip URL. Subclasses set mainLayoutID to name the container
 * that addWebView replaces.
 */
package com.torvorio.nabu.fragments;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torvorio.nabu.NabuActivity;
import com.torvorio.nabu.tasks.Post;
import com.torvorio.nabu.utils.Favorites;
import com.torvorio.nabu.utils.Utils;

public abstract class BaseFragment extends Fragment {
    protected NabuActivity nabuActivity;
    protected Favorites mFavorites;
    protected int mainLayoutID = 0;
    protected String mCaption = null;
    protected WebViewFragment mWebViewFragment;

    /**
     * The cast means the host must be a NabuActivity, or attaching throws ClassCastException.
     * nabuActivity is set first because the Favorites lookup uses it.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        setNabuActivity((NabuActivity) activity);
        mFavorites = Favorites.getInstance(nabuActivity);
        super.onAttach(activity);
    }

    public void setNabuActivity(NabuActivity activity) {
        nabuActivity = activity;
    }

    public String getCaption() {
        return mCaption;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    /**
     * Maps a function name sent from page script to tab index 0, 1 or 2. Any other name is
     * ignored, and the arguments are not read.
     */
    public void callFunctionFromWebView(String function, String[] arguments) {
        switch (function) {
            case "gotoCameraTab":
                nabuActivity.setCurrentPage(0);
                break;
            case "gotoSiegelTab":
                nabuActivity.setCurrentPage(1);
                break;
            case "gotoInfoTab":
                nabuActivity.setCurrentPage(2);
                break;
        }
    }

    /**
     * Replaces the mainLayoutID container with the web view and pushes it on the back stack, so
     * Back returns here. commitAllowingStateLoss lets this run even after state is saved. If the
     * fragment is not added, nothing is shown or reported to the activity.
     */
    public void addWebView(String pageUrl, String caption, int id) {
        BaseFragment fragment = WebViewFragment.createInstance(pageUrl, caption, id);
        fragment.setTargetFragment(this, 0);

        if (!isAdded()) return;
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        ft.replace(mainLayoutID, fragment, "webview");
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        nabuActivity.setCurrentFragment(fragment);
    }

    public static String getZipURL(String pageURL) {
        return Utils.stripTrailingSlash(pageURL) + ".zip";
    }

    /**
     * A null post opens a fixed fallback page with id -1.
     */
    public void openDetailView(Post post) {
        if (post == null) {
            String caption = "Nichts gefunden";
            String url =  "https://labelcheck.example/nichts-gefunden/";
            addWebView(getZipURL(url), caption, -1);
        } else {
            addWebView(getZipURL(post.url), post.title, post.id);
        }
    }
}
