package com.torvorio.nabu.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.torvorio.nabu.tasks.ZipLoadTask;

/**
 * Shows a zipped page: ZipLoadTask fetches and unpacks it, then its index.html is loaded. The
 * page's script reaches the fragment that opened it through the "Nabu" bridge.
 */
public class WebViewFragment extends BaseFragment implements ZipLoadTask.Callback {

    private static final String ARG_PAGE_URL = "pageUrl";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_ID = "id";
    private WebView mWebView;

    public static WebViewFragment createInstance(String pageUrl, String caption, int id) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PAGE_URL, pageUrl);
        args.putString(ARG_CAPTION, caption);
        args.putInt(ARG_ID, id);
        fragment.setArguments(args);
        fragment.setCaption(caption);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCaption(requireArguments().getString(ARG_CAPTION));
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(requireActivity());
        // Opaque, so the page covers the list in the container it replaces.
        mWebView.setBackgroundColor(Color.WHITE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.addJavascriptInterface(this, "Nabu");
        return mWebView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new ZipLoadTask(requireActivity(), this).execute(requireArguments().getString(ARG_PAGE_URL));
    }

    @Override
    public void showWebView(String url, boolean needZipDecompress) {
        if (mWebView != null) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * Goes one page back in the web view's history; false when there is none.
     */
    public boolean webViewGoBack() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Called by the page as Nabu.callFunction("setFavorite", "42"). The target fragment gets the
     * arguments argv-style: arguments[0] is the function's name, arguments[1] its argument.
     */
    @JavascriptInterface
    public void callFunction(final String function, final String argument) {
        final Fragment target = getTargetFragment();
        if (!(target instanceof BaseFragment) || getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() ->
                ((BaseFragment) target).callFunctionFromWebView(function, new String[]{function, argument}));
    }
}
