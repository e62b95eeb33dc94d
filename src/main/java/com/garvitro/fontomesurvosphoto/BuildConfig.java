package com.garvitro.fontomesurvosphoto;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
