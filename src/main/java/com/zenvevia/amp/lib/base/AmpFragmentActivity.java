package com.zenvevia.amp.lib.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LoadingActivity;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.NavigationManager;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.eula.Eula;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.slider.DrawerHandledListener;
import com.zenvevia.amp.lib.slider.SlideMenuFragment;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.inject.Inject;

/**
 * Hosts one fragment in the layout activity_menu. Subclasses pass their fragment to
 * onCreate(Bundle, Fragment). Started directly by Factory with the extras "IsTopLevel" and "Item",
 * it is the "slider" home: it shows the item's own fragment with the SlideMenuFragment drawer.
 */
public class AmpFragmentActivity extends RoboSherlockFragmentActivity implements DrawerHandledListener {

	private static final String TAG = "AmpFragmentActivity";

	@Inject
	BaseActivityHelper helper;

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Subclasses reach this through super.onCreate(savedInstanceState) from
		// onCreate(Bundle, Fragment); only the slider home builds its fragment here.
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra("IsTopLevel", false)) {
			if (Boolean.parseBoolean(getResources().getString(R.string.show_eula))) {
				Eula.show(this);
			}
			// getFragment cannot map this class's own name, so the item's intent is rebuilt to
			// find its fragment.
			Item item = (Item) getIntent().getSerializableExtra("Item");
			NavigationManager navigationManager = Factory.getNavigationManager();
			Fragment fragment = navigationManager.getFragment(navigationManager.getIntentForItem(this, item));
			showFragment(savedInstanceState, fragment);
			setupDrawer(savedInstanceState);
		}
	}

	public void onCreate(Bundle savedInstanceState, Fragment fragment) {
		super.onCreate(savedInstanceState);
		showFragment(savedInstanceState, fragment);
	}

	private void showFragment(Bundle savedInstanceState, Fragment fragment) {
		setContentView(R.layout.activity_menu);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		String name = getIntent().getStringExtra("Name");
		if (name != null) {
			setTitle(name);
		}

		// The fragment's own options show in the action bar, as they do in MainActivity's tabs.
		fragment.setHasOptionsMenu(true);
		// After a restart the fragment manager brings the fragments back itself.
		if (savedInstanceState == null) {
			if (fragment.getArguments() == null) {
				fragment.setArguments(getIntent().getExtras());
			}
			getSupportFragmentManager().beginTransaction().add(R.id.layout, fragment).commit();
		}
	}

	private void setupDrawer(Bundle savedInstanceState) {
		Log.d(TAG, "setting up the slide menu");
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.slider_drawer, new SlideMenuFragment()).commit();
		}

		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.open_drawer, R.string.close_drawer);
		drawerLayout.setDrawerListener(drawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// New and restored slide menus both report their picks here.
		if (fragment instanceof SlideMenuFragment) {
			((SlideMenuFragment) fragment).setDrawerListener(this);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null) {
			drawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// On the slider home, the home button opens and closes the drawer.
		if (drawerToggle != null && item.getItemId() == android.R.id.home) {
			View drawer = findViewById(R.id.slider_drawer);
			if (drawerLayout.isDrawerOpen(drawer)) {
				drawerLayout.closeDrawer(drawer);
			} else {
				drawerLayout.openDrawer(drawer);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The drawer's sync settings screen answers RESULT_CLEAR_DATA when the user cleared the
		// data: the app restarts through LoadingActivity with a fresh database.
		if (resultCode == MainActivity.RESULT_CLEAR_DATA) {
			Intent intent = new Intent(this, LoadingActivity.class);
			intent.putExtra(LoadingActivity.RESET_DB_EXTRA, true);
			startActivity(intent);
			finish();
		}
	}

	public Intent getMainIntent() {
		return helper.getMainIntent();
	}

	@Override
	public void closeDrawer() {
		drawerLayout.closeDrawers();
	}

	@Override
	public void handleItemSelected(Item item) {
		Factory.getNavigationManager().handleItemClickAndLoadActivity(this, 0, item);
	}
}
