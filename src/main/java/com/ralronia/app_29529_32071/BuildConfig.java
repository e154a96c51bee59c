package com.ralronia.app_29529_32071;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
