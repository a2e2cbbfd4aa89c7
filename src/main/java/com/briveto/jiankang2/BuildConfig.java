package com.briveto.jiankang2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
