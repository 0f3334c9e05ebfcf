/*
 * Shows five info entries; tapping one opens a web view of that entry's zip page. The web view is
 * captioned with the tapped text and tagged with the entry's view id. The fragment's own layout is
 * the container that addWebView replaces.
 */
package com.torvorio.nabu.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torvorio.nabu.R;

public class InfoFragment extends BaseFragment implements View.OnClickListener {

    public InfoFragment() {
        // Required empty public constructor
    }


    public static InfoFragment newInstance() {
         return new InfoFragment();
    }

    /**
     * mainLayoutID is set each time the view is created, so addWebView replaces the fragment_info
     * container.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        // i'm the layout container
        mainLayoutID = R.id.fragment_info;
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.info_about).setOnClickListener(this);
        view.findViewById(R.id.info_nabu).setOnClickListener(this);
        view.findViewById(R.id.info_contact).setOnClickListener(this);
        view.findViewById(R.id.info_imprint).setOnClickListener(this);
        view.findViewById(R.id.info_privacy).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Every registered view is cast to TextView, so each of the five ids must be a TextView in
        // the layout. Its visible text becomes the caption.
        TextView textView = (TextView) view;
        String caption = textView.getText().toString();
        loadInfoView(caption, view.getId());
    }


    /**
     * Maps a view id to its page. An unknown id leaves pageUrl null, and nothing opens. These URLs
     * already end in .zip, so getZipURL is not applied, and the view id doubles as the web view
     * id.
     */
    private void loadInfoView(String caption, int resID) {
        String pageUrl = null;
        switch (resID) {
            case R.id.info_about:
                pageUrl = "https://labelcheck.example/ueber-diese-app.zip";
                break;
            case R.id.info_nabu:
                pageUrl = "https://labelcheck.example/die-arbeit-des-nabu.zip";
                break;
            case R.id.info_contact:
                pageUrl = "https://labelcheck.example/kontakt.zip";
                break;
            case R.id.info_imprint:
                pageUrl = "https://labelcheck.example/impressum.zip";
                break;
            case R.id.info_privacy:
                pageUrl = "https://labelcheck.example/datenschutzerklarung.zip";
                break;
        }
        if (pageUrl == null) return;
        addWebView(pageUrl, caption, resID);
    }
}
