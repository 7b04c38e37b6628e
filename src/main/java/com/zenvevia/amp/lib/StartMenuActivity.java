package com.zenvevia.amp.lib;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * Start menu of a multi-domain app: lists the app domains (arrays start_menu_domain_names and
 * start_menu_domain_ids) and loads the chosen one by starting LoadingActivity again as a
 * sub-loading.
 */
public class StartMenuActivity extends SherlockListActivity {

	private static final String TAG = "StartMenuActivity";
	private String[] domainIds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		domainIds = getResources().getStringArray(R.array.start_menu_domain_ids);
		String[] domainNames = getResources().getStringArray(R.array.start_menu_domain_names);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, domainNames));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Log.d(TAG, "chose app domain " + domainIds[position]);
		AppDomain.setAppDomainID(domainIds[position]);

		Intent intent = new Intent(this, LoadingActivity.class);
		intent.putExtra("is_sub_loading", true);
		startActivity(intent);
		finish();
	}
}
