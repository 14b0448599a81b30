package com.sylavex;

public class AppConfig {
    private static boolean debugMode;
    private static String packageName;
    private static String buildType;
    int count;
    private ConfigHolder holder;

    static {
        AppConfig.debugMode = false;
        AppConfig.packageName = "com.sylavex.allpos";
        AppConfig.buildType = "release";
    }

    public AppConfig() {
    }

    AppConfig(ConfigHolder owner, int value) {
        count = 0;
    }
}
