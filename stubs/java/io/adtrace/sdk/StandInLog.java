// A local stand-in for the AdTrace SDK (an ad-attribution service), not the real library: the
// record of what the stand-in was given, in order, logged and kept readable for runs and tests.
package io.adtrace.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class StandInLog {
    private static final String TAG = "AdTraceStandIn";
    private static final List<String> CALLS = new ArrayList<>();

    private StandInLog() {
    }

    public static synchronized void record(String call) {
        CALLS.add(call);
        Log.i(TAG, call);
    }

    /** A copy of the calls received so far, oldest first. */
    public static synchronized List<String> calls() {
        return new ArrayList<>(CALLS);
    }

    public static synchronized void clear() {
        CALLS.clear();
    }
}
