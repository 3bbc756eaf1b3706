package com.torrofen.printglass;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
