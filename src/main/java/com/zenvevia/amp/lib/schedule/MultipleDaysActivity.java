package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a MultipleDaysFragment; the base activity builds the container and attaches the fragment.
 */
public class MultipleDaysActivity extends AmpFragmentActivity
{
  private static final String TAG = "MultipleDaysActivity";

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState, new MultipleDaysFragment());
  }
}
