package com.evdaro.framework.core.service.resource;

import java.io.File;

/**
 * The application's base directory ({@code -Dapp.base}, else the working directory) and its log
 * directory ({@code -Dapp.logs}, else {@code logs} under the base).
 */
public class AppPathUtils {

    public static String getAppBasePath() {
        return System.getProperty("app.base", System.getProperty("user.dir"));
    }

    public static String getAppLogsPath() {
        // Worked out on each call, so a later change to app.base also moves the default log
        // directory.
        return System.getProperty("app.logs", new File(getAppBasePath(), "logs").getAbsolutePath());
    }
}
