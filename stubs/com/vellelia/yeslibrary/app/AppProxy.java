package com.vellelia.yeslibrary.app;

import android.content.Context;

/**
 * Stand-in for the app framework (the host program): the host's app, with its server URL set by
 * whoever starts it.
 */
public class AppProxy implements IAppProxy {
    private final Context context;
    private final AppData appData;

    public AppProxy(Context context, String url) {
        this.context = context;
        this.appData = new AppData(url);
    }

    @Override
    public AppData getAppData() {
        return appData;
    }

    @Override
    public String getPackageName() {
        return context.getPackageName();
    }

    @Override
    public Context getContext() {
        return context;
    }
}
