package com.vellelia.yeslibrary.app;

import android.app.Application;

/**
 * Stand-in for the app framework (the host program, not served by any registry): what the host
 * calls on a plug-in it loads.
 */
public interface IPlugin {
    void initInApplicationOnCreate(Application application);

    boolean initInService(Application application);
}
