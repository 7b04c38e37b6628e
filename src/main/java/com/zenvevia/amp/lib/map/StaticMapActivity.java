package com.zenvevia.amp.lib.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a StaticMapFragment by default. The two-argument onCreate lets a caller supply a
 * different fragment.
 */
public class StaticMapActivity extends AmpFragmentActivity
{
	private static final String TAG = "StaticMapActivity";

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState, new StaticMapFragment());
  }

  @Override
  public void onCreate(Bundle savedInstanceState, Fragment fragment)
  {
	  super.onCreate(savedInstanceState, fragment);
  }
}
