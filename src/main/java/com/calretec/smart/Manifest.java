package com.calretec.smart;

/**
 * Permissions declared by the application.
 */
public final class Manifest {

    /**
     * The permission to register and receive google cloud messaging
     */
    public static final class permission {
        /**
         * The permission to register and receive google cloud messaging
         */
        public static final String C2D_MESSAGE = "com.calretec.smart.permission.C2D_MESSAGE";
    }
}
