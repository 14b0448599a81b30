/*
 * Keeps build settings in static fields that are fixed once when the class loads, plus a
 * per-instance counter that the two-argument constructor sets to zero.
 */
package com.sylavex;

public class AppConfig {
    private static boolean debugMode;
    private static String packageName;
    private static String buildType;
    int counter;
    private NspProtocol holder;

    static {
        AppConfig.debugMode = false;
        AppConfig.packageName = "com.sylavex.allpos";
        AppConfig.buildType = "release";
    }

    public AppConfig() {
    }

    AppConfig(NspProtocol owner, int value) {
        counter = 0;
    }
}
