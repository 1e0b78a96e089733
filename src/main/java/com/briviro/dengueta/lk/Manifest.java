package com.briviro.dengueta.lk;

public final class Manifest { 
    public static final class permission {
        /**
         * Permission name kept as a constant for code that references it.
         */
        public static final String MAPS_RECEIVE = "com.google.maps.android.utils.permission.MAPS_RECEIVE";
    }

	
}
