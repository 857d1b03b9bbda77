package com.ralviria.pinganyunn;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
