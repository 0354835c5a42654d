package com.ralbebex.plusble;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
