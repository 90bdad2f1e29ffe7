package com.google.android.wearable.compat;

import android.app.Activity;
import android.os.Bundle;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Stand-in for the Wear OS system library class of this name, which a watch's system image holds
 * and no registry serves; androidx.wear's AmbientModeSupport loads it at run time. It has only the
 * members that AmbientModeSupport calls, and does nothing with them: the watch's system would
 * call the ambient callback, and here the host (a run or a test) does.
 */
public class WearableActivityController {
    final AmbientCallback callback;

    public WearableActivityController(String tag, Activity activity, AmbientCallback callback) {
        this.callback = callback;
    }

    public void onCreate() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroy() {}

    public void setAmbientEnabled() {}

    public void setAmbientOffloadEnabled(boolean enabled) {}

    public void setAutoResumeEnabled(boolean enabled) {}

    /**
     * This is always false here; the watch's own class reports the real ambient state.
     */
    public boolean isAmbient() {
        return false;
    }

    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {}

    /** What the system calls on ambient changes; AmbientModeSupport subclasses it. */
    public static class AmbientCallback {
        public void onEnterAmbient(Bundle ambientDetails) {}

        public void onUpdateAmbient() {}

        public void onExitAmbient() {}

        public void onInvalidateAmbientOffload() {}
    }
}
