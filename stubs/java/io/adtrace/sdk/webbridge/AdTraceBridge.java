// A local stand-in for the AdTrace SDK's WebView bridge (an ad-attribution service), not the real
// library: it remembers the one registered WebView and logs registration to StandInLog.
package io.adtrace.sdk.webbridge;

import android.app.Application;
import android.webkit.WebView;

import io.adtrace.sdk.StandInLog;

public final class AdTraceBridge {
    private static AdTraceBridge instance;

    private final WebView webView;

    private AdTraceBridge(WebView webView) {
        this.webView = webView;
    }

    /** A new registration replaces the earlier one. */
    public static synchronized AdTraceBridge registerAndGetInstance(Application application, WebView webView) {
        instance = new AdTraceBridge(webView);
        StandInLog.record("bridge registered " + application.getPackageName() + " " + webView.getClass().getSimpleName());
        return instance;
    }

    public static synchronized void unregister() {
        if (instance == null) {
            StandInLog.record("bridge unregister: nothing registered");
            return;
        }
        instance = null;
        StandInLog.record("bridge unregistered");
    }
}
