package com.melvodor.reengo;

/**
 * This holds the permission name as a compile-time string constant.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.melvodor.reengo.permission.C2D_MESSAGE";
    }
}
