package sdk.main.core;

import android.util.Log;

/**
 * The SDK's logger. Every line goes to logcat under one tag; logEnabled lets callers skip building
 * costly messages.
 */
public class ModuleLog {
    static final String TAG = "InTrack";

    public boolean logEnabled() {
        return true;
    }

    public void v(String msg) {
        Log.v(TAG, msg);
    }

    public void d(String msg) {
        Log.d(TAG, msg);
    }

    public void i(String msg) {
        Log.i(TAG, msg);
    }

    public void w(String msg) {
        Log.w(TAG, msg);
    }

    public void w(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }

    public void e(String msg) {
        Log.e(TAG, msg);
    }

    public void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
