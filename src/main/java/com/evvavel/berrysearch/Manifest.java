/*
 * Holds the package's C2D_MESSAGE permission name as a constant for code that needs it.
 */
package com.evvavel.berrysearch;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.evvavel.berrysearch.permission.C2D_MESSAGE";
    }
}
