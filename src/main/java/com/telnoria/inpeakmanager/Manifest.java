package com.telnoria.inpeakmanager;

/**
 * Holds the app's C2D_MESSAGE permission name.
 */
public final class Manifest
{
    public static final class permission
    {
        /**
         * The value is the app package name followed by .permission.C2D_MESSAGE.
         */
        public static final String C2D_MESSAGE = "com.telnoria.inpeakmanager.permission.C2D_MESSAGE";
    }
}
