/*
 * Builds the slide-out drawer list: up to three sections, each a header followed by its rows, for
 * content items, sync actions, and version and feedback. onCreateView hides the list, reads from
 * app domain settings which sections to show, and starts GetContentTask. That task fills
 * contentRows in the background, then installs a SlideMenuAdapter and shows the list. The adapter
 * maps each flat list position to a RowType from the section sizes, and clicks use the same
 * mapping to open the chosen item through the drawer listener or start the matching activity.
 */
package com.zenvevia.amp.lib.slider;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpListFragment;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.settings.VersionActivity;
import com.zenvevia.amp.lib.sync.SyncNowHelper;
import com.zenvevia.amp.lib.sync.SyncSettingsActivity;

import java.util.ArrayList;
import java.util.List;

public class SlideMenuFragment extends AmpListFragment
{
	private static final String TAG = "SlideMenuFragment";
	private List<Item> contentRows;
	/**
	 * May stay null, in which case content clicks do nothing.
	 */
	private DrawerHandledListener listener;

	private boolean showSyncNow = true;
	private boolean showSyncSettings = true;
	private boolean showVersion = true;
	private boolean showFeedback = true;
	private boolean showSettingsSections = false;
	
	/**
	 * Constants in the order the rows appear in the list.
	 */
	private enum RowType
	{
		CONTENT_HEADER,
		CONTENT,
		SETTINGS_HEADER,
		SYNC_NOW,
		SYNC_SETTINGS,
		ABOUT_HEADER,
		VERSION,
		FEEDBACK
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.slider_listview);
		
		// The list stays hidden until GetContentTask's onPostExecute sets the adapter.
		setListShown(false);

		Log.d(TAG, "onCreateView");
		// Flags are set here, before the task starts, so the adapter built when it finishes sees
		// them.
		setVisibleSections();
		
		final GetContentTask task = new GetContentTask();
		task.execute();
		
		return view;
	}
	
	public void setDrawerListener(DrawerHandledListener drawerListener)
	{
		this.listener = drawerListener;
	}
	
	private void setVisibleSections()
	{
		// The master switch: when off, all four setting and about rows are hidden whatever their
		// own settings; when on, each row's setting defaults to false.
		showSettingsSections = LibraryApplication.getAppDomainSettingBoolean("AppSettingsScreenEnabled", false);
		if (showSettingsSections == false)
		{
			showFeedback = false;
			showVersion = false;
			showSyncSettings = false;
			showSyncNow = false;
		}
		else
		{
			showFeedback = LibraryApplication.getAppDomainSettingBoolean("IncludeFeedbackButton", false);
			showVersion = LibraryApplication.getAppDomainSettingBoolean("IncludeVersionInfo", false);
			showSyncSettings = LibraryApplication.getAppDomainSettingBoolean("IncludeSyncSettings", false);
			showSyncNow = LibraryApplication.getAppDomainSettingBoolean("IncludeSyncNow", false);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		handleItemClick(position);
	}
	
	private void handleItemClick(int position)
	{
		// getItem returns the RowType for the position, not the data item.
		final RowType type = (RowType)getListAdapter().getItem(position);
		if (type == RowType.CONTENT)
		{
			Log.d(TAG, "clicked content");
			// Position 0 is the content header, so content item n sits at position n + 1.
			final Item item = contentRows.get(position - 1);
			if (listener != null) // the listener may not be set
			{
				listener.closeDrawer();
				listener.handleItemSelected(item);
			}
		}
		else if (type == RowType.SYNC_NOW)
		{
			SyncNowHelper.showSyncAlert(getActivity());
		}
		else if (type == RowType.SYNC_SETTINGS)
		{
			Intent i = new Intent(getActivity(), SyncSettingsActivity.class);
			Log.d("SyncHelper", "starting activity for result");
			startActivityForResult(i, 200);
		}
		else if (type == RowType.VERSION)
		{
			Log.d(TAG, "clicked version");
			final Intent intent = new Intent(getActivity(), VersionActivity.class);
			startActivity(intent);
		}
		else if (type == RowType.FEEDBACK)
		{
			final Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			// EXTRA_EMAIL takes an array of addresses; this passes the one address from the
			// setting.
			i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{LibraryApplication.getAppDomainSetting("AppSettingsEmail")});
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, LibraryApplication.getAppDomainSetting("AppSettingsDefaultSubject"));
			try
			{
				startActivity(i);
			}
			catch (ActivityNotFoundException e)
			{
				// If no app handles ACTION_SEND, the failure is logged and the click does nothing.
				Log.w(TAG, "no activity to handle feedback", e);
			}
		}
	}
	
	private class GetContentTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// A fresh empty list each run, so jump items are still added when the navigation style
			// is not "slider".
			contentRows = new ArrayList<Item>();
			
			final String navStyle = LibraryApplication.getAppDomainSetting("appNavigationStyle");
			// The match ignores case, so "Slider" also loads the root items.
			if (navStyle != null && navStyle.equalsIgnoreCase("slider"))
			{
				addRootItems(); 
			}
			
			addJumpItems();
			Log.d(TAG, "content rows size:" + contentRows.size());
			
			return null;
		}

		private void addRootItems()
		{
			// Replaces the empty list with the list returned for root items; jump items are then
			// appended to it.
			contentRows = ItemManager.getRootItems();
		}
		
		private void addJumpItems()
		{
			String idString = LibraryApplication.getAppDomainSetting("AppSettingsFunctions");
			Log.d(TAG, "have idString:" + idString);
			if (idString != null)
			{
				final String[] idArray = idString.split(",");
				final List<Integer> contentIds = new ArrayList<Integer>();
				// Parsing stops at the first entry that is not a plain integer and keeps the ids
				// parsed before it. For example, "3,4" gives both, but "3, 4" keeps only 3, since
				// parseInt rejects the leading space.
				try
				{
					for (String id : idArray)
					{
						contentIds.add(Integer.parseInt(id));
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				Log.d(TAG, "contentIds size:" + contentIds.size());
				if (contentIds.size() > 0)
				{
					contentRows.addAll(ItemManager.getItemsForIds(contentIds));
				}
			}
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			final SlideMenuAdapter adapter = new SlideMenuAdapter();
			if (isAdded()) // the fragment may have been detached while the content was loading
			{
				getListView().setDividerHeight(0);
			}
			setListAdapter(adapter);

			setListShown(true);
		}
	}
	
	public class SlideMenuAdapter extends BaseAdapter
	{		
		private LayoutInflater inflater;

		public SlideMenuAdapter()
		{
			inflater = LayoutInflater.from(LibraryApplication.context);
		}

		/**
		 * Sums the same section sizes getRowType uses: content rows plus their header, then one
		 * header plus one row per enabled sync action, then one header plus one row per enabled
		 * about action.
		 */
		@Override
		public int getCount()
		{
			int size = 0;
			
			if (contentRows.size() > 0)
			{
				size += contentRows.size() + 1;
			}
			if (showSyncNow || showSyncSettings)
			{
				size += 1;
				if (showSyncNow)
				{
					size += 1;
				}
				if (showSyncSettings)
				{
					size += 1;
				}
			}
			
			if (showVersion || showFeedback)
			{
				size += 1;
				if (showVersion)
				{
					size += 1;
				}
				if (showFeedback)
				{
					size += 1;
				}
			}
			
			return size;
		}

		@Override
		public Object getItem(int position)
		{
			return getRowType(position);
		}
		
		@Override
		public boolean isEnabled(int position) 
		{
	        final RowType type = getRowType(position);
	        // Header rows cannot be clicked or selected.
	        return type != RowType.SETTINGS_HEADER && type != RowType.ABOUT_HEADER && type != RowType.CONTENT_HEADER;
	    }

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final RowType type = getRowType(position);
			// Headers and other rows use different layouts; getItemViewType keeps their recycled
			// views apart, and the tag check guards the holder cast.
			if (type == RowType.SETTINGS_HEADER || type == RowType.ABOUT_HEADER|| type == RowType.CONTENT_HEADER)
			{
				SliderHolder holder;
				if (convertView != null && convertView.getTag() instanceof SliderHolder)
				{
					holder = (SliderHolder)convertView.getTag();
				}
				else
				{
					convertView = inflater.inflate(R.layout.cell_slider_header, parent, false);
					holder = new SliderHolder();
					holder.name = (TextView)convertView.findViewById(R.id.name);
					
					convertView.setTag(holder);
				}
				
				if (type == RowType.SETTINGS_HEADER)
				{
					holder.name.setText(R.string.settings_header);
				}
				else if (type == RowType.CONTENT_HEADER)
				{
					holder.name.setText(R.string.content_header);
				}
				else
				{
					holder.name.setText(R.string.about_header);
				}
			}
			else
			{
				SliderHolder holder;
				if (convertView != null && convertView.getTag() instanceof SliderHolder)
				{
					holder = (SliderHolder)convertView.getTag();
				}
				else
				{
					convertView = inflater.inflate(R.layout.cell_slider, parent, false);
					holder = new SliderHolder();
					holder.name = (TextView)convertView.findViewById(R.id.name);
					holder.icon = (ImageView)convertView.findViewById(R.id.image);
					
					convertView.setTag(holder);
				}
				
				if (type == RowType.CONTENT)
				{
					holder.name.setText(contentRows.get(position - 1).getName());
				}
				else if (type == RowType.SYNC_NOW)
				{
					holder.name.setText(R.string.sync_now);
				}
				else if (type == RowType.SYNC_SETTINGS)
				{
					holder.name.setText(R.string.sync_settings);
				}
				else if (type == RowType.VERSION)
				{
					holder.name.setText(R.string.version);
				}
				else if (type == RowType.FEEDBACK)
				{
					holder.name.setText(R.string.feedback);
				}
			}
			
			return convertView;
		}
		
		@Override
		public int getItemViewType(int position) 
		{
	        final RowType type = getRowType(position);
	        // 0 for header rows and 1 for the rest, matching the two types counted by
	        // getViewTypeCount.
	        return (type != RowType.CONTENT_HEADER && type != RowType.SETTINGS_HEADER && type != RowType.ABOUT_HEADER) ? 1 : 0;
	    }

	    @Override
	    public int getViewTypeCount()
	    {
	        return 2;
	    }
	    
	    /**
	     * Worked example: three content items, sync now off, and sync settings, version and
	     * feedback on. getContentSize is 4, so position 0 is the content header and 1 to 3 are
	     * items. getSyncSettingsSize is 2, so 4 is the settings header, and 5 gives settingsPos 0
	     * but, with sync now off, SYNC_SETTINGS. Position 6 is the about header, 7 gives aboutPos
	     * 0 and VERSION, and 8 gives FEEDBACK, for a count of 9.
	     */
	    private RowType getRowType(int position)
	    {
	    	RowType returnType = RowType.CONTENT;
	    	final int contentSize = getContentSize();
	    	
	    	if (position == 0 && contentSize > 0)
	    	{
	    		returnType = RowType.CONTENT_HEADER;
	    		return returnType;
	    	}
	    	
	    	if (position < contentSize)
	    	{
	    		returnType = RowType.CONTENT;
	    		return returnType;
	    	}
	    	
	    	if (position == contentSize && getSyncSettingsSize() > 0) // contentSize already includes the content header
	    	{
	    		returnType = RowType.SETTINGS_HEADER;
	    		return returnType;
	    	}
	    	
	    	if (position < contentSize + getSyncSettingsSize())
	    	{
	    		final int settingsPos = getSettingsPosition(position);
	    		// if no sync now, then settings size is reduced by 1, so settingsPos will never be 0
	    		if (showSyncNow && settingsPos == 0)
	    		{
	    			returnType = RowType.SYNC_NOW;
	    		}
	    		else
	    		{
	    			returnType = RowType.SYNC_SETTINGS;
	    		}
	    		
	    		return returnType;
	    	}
	    	
	    	if (position == contentSize + getSyncSettingsSize())
	    	{
	    		returnType = RowType.ABOUT_HEADER; 
	    		return returnType;
	    	}
	    	
	    	final int aboutPos = getAboutPosition(position);
	    	if (aboutPos == 0 && showVersion) // no feedback, then aboutPos = 1 won't occur
	    	{
	    		returnType = RowType.VERSION;
	    	}
	    	else
	    	{
	    		returnType = RowType.FEEDBACK;
	    	}
	    	
	    	return returnType;
	    }
	    
	    /**
	     * Counts the enabled sync rows plus one for their header, or 0 when neither is enabled.
	     */
	    private int getSyncSettingsSize()
	    {
	    	int size = 0;
	    	if (showSyncNow)
	    	{
	    		size += 1;
	    	}
	    	if (showSyncSettings)
	    	{
	    		size += 1;
	    	}
	    	if (size > 0)
	    	{
	    		size += 1; // for header
	    	}
	    	
	    	return size;
	    }
	    
	    /**
	     * Content rows plus one for their header, or 0 with no content, so no header appears.
	     */
	    private int getContentSize()
	    {
	    	int size = 0;
	    	if (contentRows.size() > 0)
	    	{
	    		size += contentRows.size() + 1;
	    	}
	    	return size;
	    }
	    
	    private int getSettingsPosition(int position)
	    {
	    	// Subtracting one more for the settings header makes the first sync row 0.
	    	return position - getContentSize() - 1;
	    }
	    
	    private int getAboutPosition(int position)
	    {
	    	return position - getContentSize() - getSyncSettingsSize() - 1;
	    }
		
		private class SliderHolder
		{
			private TextView name;
			private ImageView icon;
		}
	}
}
