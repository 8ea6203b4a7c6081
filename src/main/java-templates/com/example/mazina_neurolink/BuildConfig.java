package com.example.mazina_neurolink;

/** Generated from pom.xml properties by templating-maven-plugin (stand-in for AGP's BuildConfig). */
public final class BuildConfig {
    public static final String VERSION_NAME = "${android.versionName}";
    /** The app server's base URL: the API, the session cabinet and the site pages. */
    public static final String DEFAULT_CABINET_URL = "${app.server.url}";
    /** The log server that ClientLogger posts to. */
    public static final String LOG_SERVER_URL = "${log.server.url}";
    /** Hidden (engineering) mode: extra readings on the connection screen. */
    public static final boolean HIDDEN_MODE_ENABLED = ${hidden.mode.enabled};
    private BuildConfig() {}
}
