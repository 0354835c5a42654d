/*
 * Holds the permission name INTERACT_ACROSS_USERS_FULL as a string constant.
 */
package com.ralbebex.plusble;

public final class Manifest {
    public static final class permission {
        public static final String INTERACT_ACROSS_USERS_FULL="android.permission.INTERACT_ACROSS_USERS_FULL";
    }
}
