/*
 * Drives the activity window to full screen brightness on request, and back to the system
 * brightness when the observed lifecycle pauses or is destroyed. Callers turn it on with
 * toggleBrightness(true). Nothing turns it back on after a pause, so that call must be repeated
 * when the screen returns.
 */
package pt.pelnonex.move_me3.ticketing;

import android.app.Activity;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class FullBrightness implements DefaultLifecycleObserver {
    private final Activity activity;

    public FullBrightness(Activity activity){
        this.activity = activity;
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        toggleBrightness(false);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
        toggleBrightness(false);
    }

    /**
     * Reading the window attributes and writing them back with setAttributes is what applies the
     * change; editing the params alone does not update the window.
     */
    public void toggleBrightness(boolean fullBrightness){
        // set application window to full or default brightness

        // current window
        WindowManager.LayoutParams currentWindow = activity.getWindow().getAttributes();

        // Set brightness
        if(fullBrightness)
            currentWindow.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        else
            currentWindow.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;

        // set the brightness into the application
        activity.getWindow().setAttributes(currentWindow);
    }
}
