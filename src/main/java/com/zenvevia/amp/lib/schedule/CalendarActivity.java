package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a CalendarFragment; the base activity builds the container and attaches the fragment.
 */
public class CalendarActivity extends AmpFragmentActivity
{
  private static final String TAG = "CalendarActivity";

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState, new CalendarFragment());
  }
}
