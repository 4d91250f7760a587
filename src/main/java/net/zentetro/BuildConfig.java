package net.zentetro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
