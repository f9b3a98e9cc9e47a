package sdk.main.core;

import android.app.Activity;
import android.os.Bundle;

/**
 * A part of the SDK created by CoreInternal.init. The core hands each module the end of init, the
 * activity lifecycle and device id changes; by default a module ignores them.
 */
public abstract class ModuleBase {
    final CoreInternal _int;

    ModuleBase(CoreInternal coreInternal) {
        _int = coreInternal;
    }

    /**
     * Called once every module exists and the core counts as initialised.
     */
    public void initFinished(Config config) {
    }

    void deviceIdChanged() {
    }

    /**
     * An activity start reported by the host app through onStart.
     */
    void onActivityStarted(Activity activity) {
    }

    public void callbackOnActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void callbackOnActivityStarted(Activity activity) {
    }

    public void callbackOnActivityResumed(Activity activity) {
    }

    public void callbackOnActivityPaused(Activity activity) {
    }

    public void callbackOnActivityStopped(Activity activity) {
    }

    public void callbackOnActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void callbackOnActivityDestroyed(Activity activity) {
    }
}
