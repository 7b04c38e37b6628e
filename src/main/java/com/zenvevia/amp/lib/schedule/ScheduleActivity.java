/*
 * Hosts a ScheduleFragment by default. The two-argument onCreate lets a caller or subclass pass a
 * different fragment through the same base setup.
 */
package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class ScheduleActivity extends AmpFragmentActivity
{
	private static final String TAG = "ScheduleActivity";	

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState, new ScheduleFragment());
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState, Fragment fragment)
  {
		// Have the super create FragmentActivity
	  super.onCreate(savedInstanceState, fragment);	  
  }
}
