package com.mivorio.dev253178.app305041;

/** The build's constants, as Android's build would generate them: a release build. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
