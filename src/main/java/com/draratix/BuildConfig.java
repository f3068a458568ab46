package com.draratix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
