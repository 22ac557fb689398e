package com.quatevan.invisiblesocial;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
