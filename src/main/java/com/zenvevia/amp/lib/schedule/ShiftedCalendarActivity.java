package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a ShiftedCalendarFragment; the base activity builds the container and attaches the fragment.
 */
public class ShiftedCalendarActivity extends AmpFragmentActivity
{
  private static final String TAG = "ShiftedCalendarActivity";

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState, new ShiftedCalendarFragment());
  }
}
