package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a MyScheduleFragment; the base activity builds the container and attaches the fragment.
 */
public class MyScheduleActivity extends AmpFragmentActivity
{
  private static final String TAG = "ScheduleActivity";  
  static boolean mySchedule;
  
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {   
    // Have the super create FragmentActivity, and set our FragmentList to our Activity
    super.onCreate(savedInstanceState, new MyScheduleFragment());
    
  }  
}
