/*
 * Starts the app the way a launcher would. The package manager's launch intent names the launcher
 * activity, which is built and set up with that intent. After pending work has run, every text it
 * shows is printed under its simple name.
 */
package com.prinoto.specular;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): the real application, then the manifest's launcher activity against the
 * stand-in server, printing what the screen shows.
 */
public class StartApp extends PrinoToTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The cast is unchecked because Class.forName yields a class of unknown type.
        Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        waitFor(() -> true);
        System.out.println("== " + launcherClass.getSimpleName() + " shows:");
        for (String text : shownTexts(activity)) {
            System.out.println("  " + text);
        }
    }
}
