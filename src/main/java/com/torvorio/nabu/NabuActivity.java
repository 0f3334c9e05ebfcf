/*
 * Hosts a three-page, tab-driven pager of camera, logo gallery and info fragments, and keeps the
 * action bar's tabs, title, up arrow and menu items in step with whichever fragment is current.
 * The pager adapter records each fragment it instantiates into a shared array and fields, which
 * setCurrentPage, setCurrentFragment and setupActionBarItems later read. Menu handling does
 * nothing until onCreateOptionsMenu stores the menu. Search text is forwarded to the logo
 * fragment, and sharing builds an ACTION_SEND intent on a background task, attaching the selected
 * post's image through a FileProvider uri. On start it creates the cache and share folders, warms
 * the post cache and may show a one-time welcome dialog.
 */
package com.torvorio.nabu;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.common.util.concurrent.ListenableFuture;
import com.torvorio.nabu.fragments.BaseFragment;
import com.torvorio.nabu.fragments.CameraFragment;
import com.torvorio.nabu.fragments.InfoFragment;
import com.torvorio.nabu.fragments.LogoFragment;
import com.torvorio.nabu.fragments.WebViewFragment;
import com.torvorio.nabu.tasks.ImageLoader;
import com.torvorio.nabu.tasks.Post;
import com.torvorio.nabu.tasks.PostRepository;
import com.torvorio.nabu.utils.Logger;
import com.torvorio.nabu.utils.NonSwipeableViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NabuActivity extends AppCompatActivity{
	private static final String TAG="NabuActivity";
	public static final String PREFERENCE_FILE = "PREFERENCE";
	public static final String PREF_FIRSTRUN = "firstrun";
	/**
	 * Both folder paths are empty until initCachePath runs in onCreate; being static, they stay
	 * set for later instances in the same process.
	 */
	public static String CACHE_FOLDER = "";
	public static String SHARE_FOLDER = "";

	private static final String CURRENT_PAGE = "currentPage";

	/**
	 * Stays null unless setupFirstRunDialog found the first-run flag still true.
	 */
	public Dialog firstRunDialog;

	private ActionBar mActionBar;
	private NonSwipeableViewPager mPager;
	private FragmentManager mFragmentManager;

	private LogoFragment mLogoFragment;
	private CameraFragment mCameraFragment;
	/**
	 * Decides the title and menu visibility; it can be a fragment that is not a pager page, such
	 * as the WebViewFragment checked in onSupportNavigateUp.
	 */
	private BaseFragment mCurrentFragment;

	private ImageLoader imageLoader = null;

	/**
	 * Holds the newest share task; onPostExecute compares itself against this field, so a
	 * superseded task never opens a chooser.
	 */
	private AsyncTask<Void, Void, Intent> shareIntentTask;

	/**
	 * Indexed by pager position 0 to 2 and filled by MyAdapter.instantiateItem, so an entry is
	 * null until its page has been instantiated and setCurrentFragment can receive null.
	 */
	private BaseFragment[] fragments;
	private SearchView searchView;

	private Menu actionMenu;
	public ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getInstance returns a future that completes asynchronously; it is public so other code
		// can read it.
		cameraProviderFuture = ProcessCameraProvider.getInstance(this);
		setTitle(getString(R.string.app_name));
		setContentView(R.layout.fragment_pager);
		initCachePath();
		// Sized to match MyAdapter.getCount.
		fragments = new BaseFragment[3];

		mActionBar = getSupportActionBar();
		MyAdapter adapter = new MyAdapter(getSupportFragmentManager());

		Toolbar actionBarToolbar = findViewById(R.id.action_bar);
		actionBarToolbar.setContentInsetStartWithNavigation(0);

		// Tabs are added before setCurrentPage below, which selects a tab by the same index
		// through setSelectedNavigationItem.
		setupTabMenu();

		mPager = findViewById(R.id.pager);
		// With three pages, a limit of 2 keeps every instantiated page attached from any position,
		// so the stored fragment references are not torn down by paging.
		mPager.setOffscreenPageLimit(2);
		mPager.setAdapter(adapter);

		// Page 1 is the logo gallery; a restored index comes from onSaveInstanceState.
		int currentPage = 1;
		if (savedInstanceState != null) {
			currentPage = savedInstanceState.getInt(CURRENT_PAGE, 1);
		}
		setCurrentPage(currentPage);

		// Warm up the cache
		new PrefillTask().execute();
		setupFirstRunDialog();
		mFragmentManager = getSupportFragmentManager();
		// Any push or pop of back-stack entries refreshes the logo grid when the logo page is
		// current, then recomputes menu items, up arrow and title.
		mFragmentManager.addOnBackStackChangedListener(() -> {
			if(mLogoFragment != null && mCurrentFragment == mLogoFragment){
				mLogoFragment.fillGridViewAdapter();
			}
			setupActionBarItems();
		});
	}

	/**
	 * Both folders live under the app's internal files directory, with names taken from string
	 * resources; mkdirs also creates missing parents.
	 */
	private void initCachePath(){
			File cache = new File(this.getFilesDir().getPath(), getString(R.string.cache_path));
			if(!cache.exists())
				cache.mkdirs();
			File share = new File(this.getFilesDir().getPath(), getString(R.string.share_path));
			if(!share.exists())
				share.mkdirs();
			CACHE_FOLDER = cache.getPath();
			SHARE_FOLDER = share.getPath();
	}



	@Override
	protected void onPause(){
		super.onPause();
		if(mCameraFragment != null){
			// The camera fragment is paused explicitly in addition to its own lifecycle callback.
			mCameraFragment.onPause();
		}
		if(shareIntentTask != null){
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no chooser opens
			// after the activity has paused.
			shareIntentTask.cancel(true);
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(CURRENT_PAGE, mPager.getCurrentItem());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actionbar, menu);
		actionMenu = menu;
		// Called here because it returns early while actionMenu is still null.
		setupActionBarItems();
		SearchManager searchManager = (SearchManager)  getSystemService(Context.SEARCH_SERVICE);
		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setIconifiedByDefault(false);
		// Expanding and collapsing the search item toggles the logo fragment's search mode, whose
		// mSearchActive flag setCurrentPage reads to decide whether to collapse it again.
		menu.findItem(R.id.action_search).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				if(mLogoFragment != null){
					mLogoFragment.setSearchActive(false);
				}
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				if(mLogoFragment != null){
					mLogoFragment.setSearchActive(true);
				}
				return true;
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				if(mLogoFragment != null){
					// Every keystroke re-runs the search, so results follow the text as typed.
					mLogoFragment.performSearch(newText);
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				mLogoFragment.performSearch(query);
				if(searchView != null){
					searchView.clearFocus();
				}
				return true;
			}
		});

		return true;
	}

	public void closeSearch(){
		if(actionMenu != null){
			MenuItem searchItem = actionMenu.findItem(R.id.action_search);
			if(searchItem != null){
				searchItem.collapseActionView();
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_categories:
			mLogoFragment.showCategoryDialog();
			// Mode 1 is the value setupActionBarItems treats as grid mode.
			mLogoFragment.setViewMode(1);
			return true;
		case R.id.action_share:
			onShare();
			return true;
		case R.id.action_search:

			// The query itself is handled by the SearchView listeners, so the selection is just
			// consumed.
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void onShare() {
		// The share item is only visible in the cases setupActionBarItems allows, so a hidden item
		// does nothing.
		if(actionMenu.findItem(R.id.action_share).isVisible()){
			if(shareIntentTask != null){
				shareIntentTask.cancel(true);
			}
			shareIntentTask = new AsyncTask<Void, Void, Intent>() {
				@Override
				protected void onPreExecute() {
					// Runs on the UI thread, so the loader exists before doInBackground reaches
					// createShareIntent.
					if(imageLoader == null){
						imageLoader = new ImageLoader(NabuActivity.this);
					}
					super.onPreExecute();
				}

				@Override
				protected Intent doInBackground(Void... params) {
					return createShareIntent();
				}
				@Override
				protected void onPostExecute(Intent result) {
					if(this == shareIntentTask){
						doShare(result);
						shareIntentTask = null;
					}
				}
				
			};
			shareIntentTask.execute();
		}
	}

	private void doShare(Intent intent) {
		startActivity(Intent.createChooser(intent, getString(R.string.action_share)));
	}
	/**
	 * Runs on the background thread; without a selected post the intent carries only the subject,
	 * and the type stays text/plain even when an image stream is attached.
	 */
	private Intent createShareIntent() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		Uri screenshotUri = null;
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.sharing_email_subject));
		if(mLogoFragment != null && mLogoFragment.getSelectedItem() != null){
			Post item = mLogoFragment.getSelectedItem();
			sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.sharing_text) +
					"https://labels.example\n\n" +
					item.url+ "\n\n\n\n\n");
			Bitmap bitmap = imageLoader.getBitmap(item.imageUrl);
			if(bitmap != null){
				// The image goes into a share subfolder of CACHE_FOLDER under a fixed name, so
				// each share overwrites the previous file.
				File share = new File(CACHE_FOLDER, "share");
				share.mkdirs();
				File imagePath = new File(share, "Siegel.jpg");
				try (FileOutputStream fos = new FileOutputStream(imagePath)) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
					// The authority string must match the FileProvider declared for the app, or
					// getUriForFile throws IllegalArgumentException.
					screenshotUri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), imagePath);
				} catch (IOException e) {
					// On a write failure screenshotUri stays null and only the text is shared.
					Logger.d(TAG, "createShareIntent", e);
				}
			}
			if(screenshotUri != null){
				sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
				// Lets the receiving app read the content uri without holding its own permission.
				sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}
		return sharingIntent;
	}

	@Override
	public boolean onSupportNavigateUp() {
		// The web view first steps back through its own history; the fragment stack is popped only
		// when it has nothing to go back to.
		if(mCurrentFragment instanceof WebViewFragment){
			if(((WebViewFragment)mCurrentFragment).webViewGoBack()){
				return true;
			}
		}
		mFragmentManager.popBackStack();
		// popBackStack is asynchronous, so the count still includes the entry being popped: with
		// one entry the count is 1 and the up arrow is hidden.
		if (mFragmentManager.getBackStackEntryCount() <= 1) {
			mActionBar.setDisplayHomeAsUpEnabled(false);
		} 
		setCurrentFragment(fragments[mPager.getCurrentItem()]);
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, the visible pager page becomes the current fragment
		// again.
		setCurrentFragment(fragments[mPager.getCurrentItem()]);
	}

	public void setCurrentPage(int page) {
		// Calls made before onCreate assigns mPager return without effect.
		if (mPager == null) {
			return;
		}
		mPager.setCurrentItem(page, false);
		if(searchView != null){
			searchView.clearFocus();
		}
		if(mLogoFragment != null && mLogoFragment.mSearchActive){
			closeSearch();
		}

		Runnable popBackstack = () -> {
			try {
				// Posted to run after the current message; popBackStack throws
				// IllegalStateException once state has been saved, and that case is skipped.
				getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} catch (IllegalStateException ignored) {}
		};

		Handler handler = new Handler();
		handler.post(popBackstack);
		mActionBar.setSelectedNavigationItem(page);
		setCurrentFragment(fragments[page]);
	}

	public void setCurrentFragment(BaseFragment fragment){
		// onTabSelected fires only when switching to the camera fragment from another one, not on
		// a repeated set.
		if (mCurrentFragment != fragment) {
			if(fragment instanceof CameraFragment){
				((CameraFragment)fragment).onTabSelected();
			}
		}
		mCurrentFragment = fragment;
		setupActionBarItems();
	}
	public BaseFragment getCurrentFragment(){
		return mCurrentFragment;
	}

	/**
	 * Each TabListener gets the pager position of its tab, 0 to 2 in add order.
	 */
	private void setupTabMenu() {
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// tab 1
		ActionBar.Tab tab1 = mActionBar.newTab()
				.setText(R.string.tab_button_camera)
				.setIcon(R.drawable.tab_icon_camera)
				.setTabListener(new TabListener(this, 0));

		ActionBar.Tab tab2 = mActionBar.newTab()
				.setText(R.string.tab_button_galerie)
				.setIcon(R.drawable.tab_icon_siegel)
				.setTabListener(new TabListener(this, 1));

		// tab 3
		ActionBar.Tab tab3 = mActionBar.newTab()
				.setText(R.string.tab_button_about)
				.setIcon(R.drawable.tab_icon_info)
				.setTabListener(new TabListener(this, 2));

		mActionBar.addTab(tab1);
		mActionBar.addTab(tab2);
		mActionBar.addTab(tab3);
	}

	public void setupActionBarItems(){
		if(actionMenu == null){
			return;
		}
		// Example: on the logo page in grid mode with no web view, categories and search show;
		// once a WebViewFragment is current both hide and the up arrow shows.
		mActionBar.setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() >= 1);
		MenuItem categoriesItem = actionMenu.findItem(R.id.action_categories);
		MenuItem searchItem = actionMenu.findItem(R.id.action_search);
		MenuItem shareItem = actionMenu.findItem(R.id.action_share);
		boolean logoSelected = mPager.getCurrentItem() == 1;
		boolean cameraSelected = mPager.getCurrentItem() == 0;
		boolean webviewShown = mCurrentFragment instanceof WebViewFragment;
		boolean isGridViewMode = mLogoFragment ==null? false: mLogoFragment.getViewMode() == 1;
		categoriesItem.setVisible(logoSelected && isGridViewMode && !webviewShown);
		searchItem.setVisible(logoSelected && !webviewShown);
		if(mLogoFragment == null){
			return;
		}
		// Share visibility changes only while a post is selected; otherwise it keeps its previous
		// state.
		if(mLogoFragment.getSelectedItem() != null){
			shareItem.setVisible(((logoSelected && webviewShown) || (cameraSelected && webviewShown)) && mLogoFragment != null);
		}
		if(mCurrentFragment != null){
			String caption = mCurrentFragment.getCaption();
			// A null caption falls back to the app name in setActionBarTitle.
			setActionBarTitle(caption);
		}
	}

	public void setActionBarTitle(String title){
		if(title == null){
			title = getString(R.string.app_name);
		}
		mActionBar.setTitle(title);
	}

	/**
	 * FragmentPagerAdapter calls getItem only when no fragment exists for a position, while
	 * instantiateItem also returns fragments restored after recreation, so references are captured
	 * there.
	 */
	public class MyAdapter extends FragmentPagerAdapter {
		MyAdapter(FragmentManager fm) {
			super(fm);
			// Runs queued fragment transactions before the pager first queries the adapter.
			fm.executePendingTransactions();
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return CameraFragment.newInstance();
			case 1:
			// Any unexpected position falls back to the logo fragment.
			default:
				return LogoFragment.newInstance();
			case 2:
				return InfoFragment.newInstance();
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment f = (Fragment) super.instantiateItem(container, position);
			switch (position) {
			case 1:
				mLogoFragment = (LogoFragment) f;
				break;
			case 0:
				mCameraFragment = (CameraFragment) f;
				break;
			}
			fragments[position] = (BaseFragment)f;
			return f;
		}
	}

	private void setupFirstRunDialog(){
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
		boolean firstRun = prefs.getBoolean(PREF_FIRSTRUN, true);

		if (firstRun) { // aka first run
			firstRunDialog = new Dialog(this, R.style.FullHeightDialog);
			firstRunDialog.setContentView(R.layout.dialog_firstload);

			Rect displayRect = new Rect();
			Window window = getWindow();

			window.getDecorView().getWindowVisibleDisplayFrame(displayRect);          

			WindowManager.LayoutParams layoutParams = firstRunDialog.getWindow().getAttributes();
			// 90% of the visible frame width, e.g. 1080 px becomes 972 px.
			layoutParams.width = (int)(displayRect.width() * 0.9f);
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			firstRunDialog.getWindow().setAttributes(layoutParams);

			firstRunDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogbg);

			TextView text = firstRunDialog.findViewById(R.id.dialog_firstload_text);
			text.setText(Html.fromHtml(getResources().getString(R.string.dialog_firstload_text)), 
					TextView.BufferType.SPANNABLE);

			Button ok_btn = firstRunDialog.findViewById(R.id.dialog_firstload_ok);
			ok_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					firstRunDialog.dismiss();
				}
			});

			firstRunDialog.show();

			// The flag is cleared right after showing, so the dialog appears once even if OK is
			// never tapped.
			getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE)
			.edit()
			.putBoolean(PREF_FIRSTRUN, false)
			.apply();
		}
	}

	/**
	 * The logo fragment's selection is set first; share and action-bar visibility read it through
	 * getSelectedItem.
	 */
	public void cameraUploadFinished(Post post){
		mLogoFragment.setSelectedItem(post);
		mCameraFragment.openDetailView(post);
	}

	/**
	 * Each imported post is ignored; isCancelled forwards this task's cancel state to the
	 * repository, and IOExceptions are swallowed.
	 */
	class PrefillTask extends AsyncTask<Void, Void, Void> {

		void prefillCache() throws IOException {
			PostRepository.getInstance(NabuActivity.this).prefillCache(NabuActivity.this, new PostRepository.PostImportCallbacks() {

				@Override
				public void onPost(Post post) {
				}

				@Override
				public boolean isCancelled() {
					return PrefillTask.this.isCancelled();
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				prefillCache();
			} catch (IOException ignored) {}
			return null;
		}
	}
}
