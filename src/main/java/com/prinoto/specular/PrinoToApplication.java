package com.prinoto.specular;

import android.app.Application;

import com.prinoto.api.PrinoTo;
import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Runs before any activity, so PrinoTo holds the application context and Fresco is initialized
 * before screens use them.
 */
public class PrinoToApplication extends Application {

    private PrinoTo prinoTo = PrinoTo.getInstance();

    @Override
    public void onCreate() {
        super.onCreate();

        prinoTo.setContext(getApplicationContext());

        //init facebook's fresco library
        Fresco.initialize(getApplicationContext());
    }

}
