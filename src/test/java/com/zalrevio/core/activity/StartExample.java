/*
 * Starts LauncherActivity with a launcher's MAIN/LAUNCHER intent and takes the intent it starts
 * next. That intent is used to build DaemonActivity, and the program then prints the class names,
 * the URL the web view loads and any activity started over it. Finally it prints the visible view
 * tree of the window.
 */
package com.zalrevio.core.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a launcher would and prints what is on the screen (README: the start command).
 * Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The intent the launcher handed over. It builds the DaemonActivity, so extras pass
        // through exactly as on a device.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("LauncherActivity handed over to " + next.getComponent().getClassName());

        DaemonActivity daemon = Robolectric.buildActivity(DaemonActivity.class, next).setup().get();
        CordovaWebView appView = Screen.appView(daemon);
        System.out.println("On screen: " + daemon.getClass().getName());
        System.out.println("Web view URL: " + Screen.awaitUrl(appView));
        // Usually the splash activity. "nothing" is printed when the activity started nothing.
        Intent over = shadowOf(daemon).getNextStartedActivity();
        System.out.println("Started over it: " + (over == null ? "nothing" : over.getComponent().getClassName()));
        View root = daemon.getWindow().getDecorView();
        print(root, "  ");
    }

    /**
     * Walks the tree depth first, one indent level per depth. An invisible view is skipped
     * together with all its children.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids with a nonzero top byte are printed. Resource ids carry their package there,
        // while generated view ids are small numbers for which getResourceEntryName would throw
        // Resources.NotFoundException.
        System.out.println(indent + view.getClass().getSimpleName()
                + (view.getId() > 0 && (view.getId() >>> 24) != 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : ""));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
