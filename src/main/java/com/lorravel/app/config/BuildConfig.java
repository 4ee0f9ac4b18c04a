package com.lorravel.app.config;

public final class BuildConfig {

    public static final String APPLICATION_ID = "com.example.app";
    public static final String VERSION_NAME = "2.1.4";
    public static final int VERSION_CODE = 2;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final boolean DEBUG = false;
}
