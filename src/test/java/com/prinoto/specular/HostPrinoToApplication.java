package com.prinoto.specular;

import com.facebook.soloader.SoLoader;

/**
 * The host's part under Robolectric: Fresco's native loader in test mode, then the real onCreate.
 */
public class HostPrinoToApplication extends PrinoToApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
