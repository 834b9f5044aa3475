package com.vellelia.yeslibrary.app;

/**
 * Stand-in for the app framework (the host program): the app's settings, here only the URL of
 * its server.
 */
public class AppData {
    private final String url;

    public AppData(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
