package com.zenvevia.amp.lib.map.ar;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts an ArMapFragment by default. The intent extras (armaximumdistance among them) reach the
 * fragment as its arguments, and CustomCameraView reads them from this activity's intent.
 */
public class ArMapActivity extends AmpFragmentActivity
{
	private static final String TAG = "ArMapActivity";

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState, new ArMapFragment());
  }

  @Override
  public void onCreate(Bundle savedInstanceState, Fragment fragment)
  {
	  super.onCreate(savedInstanceState, fragment);
  }
}
