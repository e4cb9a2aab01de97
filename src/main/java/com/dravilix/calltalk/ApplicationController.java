/*
 * Keeps the running Application in a static field so code without a Context can reach it;
 * getInstance throws IllegalStateException until onCreate has stored the instance.
 */
package com.dravilix.calltalk;

import android.app.Application;

public class ApplicationController extends Application {
    
    private static ApplicationController instance;

    private static void requireInstance() {

        if ( instance == null ) {
            throw new IllegalStateException("Application not yet created !");
        }
    }

    public static ApplicationController getInstance() {

        requireInstance();
        return instance;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        instance = this;
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public void onTerminate() {

        super.onTerminate();
    }
    

}
