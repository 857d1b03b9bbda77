/*
 * Holds the app's custom JPush message permission name as a constant.
 */
package com.ralviria.pinganyunn;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE="com.ralviria.pinganyunn.permission.JPUSH_MESSAGE";
    }
}
