package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;

import com.zenvevia.amp.lib.menu.AbstractMenuActivity;

/**
 * Hosts a CategoriesFragment; the menu base class builds the activity and attaches the fragment.
 */
public class CategoriesActivity extends AbstractMenuActivity
{
  private final String TAG = "CategoriesActivity";
  
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {   
    // Have the super create FragmentActivity, and set our FragmentList to our Activity
    super.onCreate(savedInstanceState, new CategoriesFragment());
  }
}
