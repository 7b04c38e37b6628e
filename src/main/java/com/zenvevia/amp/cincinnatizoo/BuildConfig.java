package com.zenvevia.amp.cincinnatizoo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
