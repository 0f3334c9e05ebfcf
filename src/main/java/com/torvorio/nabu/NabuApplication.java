/*
 * Application subclass whose onCreate only runs the default setup.
 */
package com.torvorio.nabu;

import android.app.Application;

public class NabuApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

    }

}
