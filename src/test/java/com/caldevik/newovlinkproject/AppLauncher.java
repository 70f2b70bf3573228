/*
 * Builds SelectActivity through its full lifecycle in Robolectric and prints its class name and
 * ByteUtils.serverAddress. It then walks the content view and prints the text of every TextView.
 * It asserts nothing, so it fails only if setup throws.
 */
package com.caldevik.newovlinkproject;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here: the launcher activity, SelectActivity, under Robolectric,
 * and prints what its screen shows. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void startApp() {
        Activity launcher = Robolectric.setupActivity(SelectActivity.class);
        System.out.println("Started " + launcher.getClass().getSimpleName() + " (server " + ByteUtils.serverAddress + ")");
        print(launcher.findViewById(android.R.id.content));
    }

    /**
     * Recurses depth first through ViewGroups. A TextView, buttons included, prints its class and
     * text, and any other view prints nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
