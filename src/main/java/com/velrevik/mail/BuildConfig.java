package com.velrevik.mail;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.velrevik.mail";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final int VERSION_CODE = 83;
    public static final String VERSION_NAME = "0.1.83";
    public static final boolean SELF_UPDATE = true;
}
