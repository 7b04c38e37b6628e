package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a DayEventFragment; the base activity builds the container and attaches the fragment.
 */
public class DayEventActivity extends AmpFragmentActivity
{
  private static final String TAG = "DayEventActivity";

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState, new DayEventFragment());
  }
}
