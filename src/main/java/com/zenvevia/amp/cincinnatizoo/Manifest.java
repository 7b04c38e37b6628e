package com.zenvevia.amp.cincinnatizoo;

public final class Manifest {
    /**
     * These names carry the application package as a prefix and have to match the permissions the
     * manifest declares.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.zenvevia.amp.cincinnatizoo.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.zenvevia.amp.cincinnatizoo.permission.MAPS_RECEIVE";
    }
}
