/*
 * Declares one permission name as a string constant in a nested class.
 */
package com.draratix;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.draratix.permission.JPUSH_MESSAGE";
    }
}
