/*
 * Ties one action bar tab to one pager page. Selecting the tab calls setCurrentPage on the
 * activity with the page index given at construction. Unselecting and reselecting do nothing.
 */
package com.torvorio.nabu;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

/**
 * Shows the pager page of its tab when the tab is selected.
 */
public class TabListener implements ActionBar.TabListener {
	private final NabuActivity mActivity;
	private final int mPage;

	public TabListener(NabuActivity activity, int page) {
		mActivity = activity;
		mPage = page;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		mActivity.setCurrentPage(mPage);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
