package com.zenvevia.amp.lib.c2dm;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LoadingActivity;

import java.util.List;

import roboguice.activity.RoboActivity;

/*
 * This is the activity that is launched from a notification.
 * It passes the item id from the notification on to the LoadingActivity
 * and finishes.
 */

public class NotificationActivity extends RoboActivity
{
	private static final String TAG = "NotificationActivity";

	private Intent getMainIntent()
	{
		Intent newIntent = Factory.getHomeActivity();
		return newIntent;
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "notification activity start on create");
		int itemId = getIntent().getIntExtra("ItemIdToLoad", 0);
		Log.d(TAG, "item id:" + itemId);

		Intent intent = new Intent(this, LoadingActivity.class);
		intent.putExtra("ItemIdToLoad", itemId);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	
	//checking if the app is running.  return true if the app is running, false if not.
	private boolean applicationIsRunning(Context ctx)
	{
	    ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
	    for(int i = 0; i < taskInfo.size();i++)
	    {
	    	Log.d(TAG, "task info top activity in stack: " + taskInfo.get(i).topActivity.getPackageName());
	    	Log.d(TAG, "package name: " + ctx.getPackageName());
	    	if(taskInfo.get(i).topActivity.getPackageName().equalsIgnoreCase(ctx.getPackageName()))
	    	{
		    	Log.d(TAG, ctx.getPackageName() + " is in stack.");
		    	return true;
	    	}
	    }
	    
	    Log.d(TAG, "not in stack.");
	    return false;
	}
}
