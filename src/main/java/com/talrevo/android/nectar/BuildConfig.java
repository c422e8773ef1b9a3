package com.talrevo.android.nectar;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
