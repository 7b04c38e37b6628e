package com.zenvevia.amp.cincinnatizoo;

import com.zenvevia.amp.lib.LibraryApplication;

public class AMPApplication extends LibraryApplication {

    private final String TAG = "AMPApplication";

    @Override
    public void onCreate() {
        // super.onCreate() sets LibraryApplication.context and starts crash reporting, so it has
        // to stay the first call here.
        super.onCreate();

    }
}
