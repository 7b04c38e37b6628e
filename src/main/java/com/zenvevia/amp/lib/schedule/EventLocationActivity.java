package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;

import com.zenvevia.amp.lib.menu.AbstractMenuActivity;

/**
 * Hosts an EventLocationFragment; the menu base class builds the activity and attaches the fragment.
 */
public class EventLocationActivity extends AbstractMenuActivity
{
  private static final String TAG = "EventLocationActivity";

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState, new EventLocationFragment());
  }
}
