/*
 * Holds the C2D_MESSAGE permission name as a string constant in the nested permission class.
 */
package com.telbefen.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.telbefen.app.permission.C2D_MESSAGE";
    }
}
