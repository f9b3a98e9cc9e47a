/*
 * Holds the single SDK core of the process. init checks the Config, fills its missing parts,
 * builds the connection queue, the event queue and five modules, starts each module, queues the
 * device metrics and starts a repeating send. Activity lifecycle callbacks go to every module in
 * list order. When the last started activity stops, the waiting events are sent. sendEventsForced
 * and onStart only log until init has finished, and the id, server and module getters return null
 * before then. The modules share config_, context_, userId and the queues through this instance.
 */
package sdk.main.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ir.beltetra.android.sdk.prefs.AppInfoPrefs;

/**
 * The SDK core, one per process. init joins the modules, the stored ids and the connection queue;
 * CoreProxy is its static facade.
 */
public class CoreInternal {
    /**
     * Sent as sdkVersion in every request body that ConnectionQueue builds.
     */
    public static final String INTRACK_SDK_VERSION_STRING = "3.1.1";
    /**
     * Sent as sdkName in every request body.
     */
    public static final String INTRACK_SDK_NAME = "java-native-android";
    /**
     * Preference key under which init saves the current appKey.
     */
    static final String APP_KEY_PREFERENCE = "ir.[Intrack].android.api.appkey";
    /**
     * Waiting events and requests are sent at this interval too, not only when the queue fills or
     * the app goes to the background.
     */
    private static final long SEND_INTERVAL_SECONDS = 60;

    /**
     * Created lazily by sharedInstance and never replaced afterwards.
     */
    private static CoreInternal sharedInstance;

    public ModuleLog L = new ModuleLog();
    public Config config_;
    public Context context_;
    public ModuleIAM moduleIAM;
    public ModuleDynamicConfig moduleDynamicConfig;
    public ConnectionQueue connectionQueue_;
    ModuleEvents moduleEvents;
    ModuleSessions moduleSessions;
    ModuleCrashes moduleCrashes;
    EventQueue eventQueue_;
    String userId;
    /**
     * The list order is the order in which modules get initFinished and every lifecycle callback.
     */
    private final List<ModuleBase> modules = new ArrayList<>();
    private ScheduledExecutorService sendTimer;
    /**
     * Counts started minus stopped activities as reported by the lifecycle callbacks, which
     * Android delivers on the main thread.
     */
    private int startedActivities = 0;
    /**
     * Volatile so that isInitialized on another thread sees the value written inside the
     * synchronized init.
     */
    private volatile boolean initialized = false;

    /**
     * Synchronized so that concurrent first calls cannot create two cores.
     */
    public static synchronized CoreInternal sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new CoreInternal();
        }
        return sharedInstance;
    }

    public Config getConfig() {
        return config_;
    }

    /**
     * A second call only logs. Every check that throws runs before any field is set, so a call
     * that failed can be repeated with a corrected Config.
     */
    public synchronized void init(Config config) {
        if (initialized) {
            L.w("[CoreInternal] init was called before, ignoring this call");
            return;
        }
        if (config == null) {
            throw new IllegalArgumentException("a Config is required");
        }
        // config.context wins over config.application when both are set.
        Context context = config.context != null ? config.context : config.application;
        if (context == null) {
            throw new IllegalArgumentException("Config needs a context or an application");
        }
        if (config.appKey == null || config.appKey.isEmpty()) {
            throw new IllegalArgumentException("Config needs an appKey");
        }
        if (config.serverURL == null || config.serverURL.isEmpty()) {
            throw new IllegalArgumentException("Config needs a serverURL");
        }
        if (config.serverURL.endsWith("/")) {
            config.serverURL = config.serverURL.substring(0, config.serverURL.length() - 1);
        }
        // The application context is kept where there is one, so the core does not keep an
        // Activity alive.
        context_ = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (config.context == null) {
            config.context = context_;
        }
        // Filled only when the context is an Application. Without one, no lifecycle callbacks are
        // registered below.
        if (config.application == null && context_ instanceof Application) {
            config.application = (Application) context_;
        }
        if (config.sharedPref == null) {
            config.sharedPref = new SharedPref(context_, L);
        }
        if (config.appInfoPrefs == null) {
            config.appInfoPrefs = new AppInfoPrefs(context_);
        }
        // The caller's Config object itself is kept and changed here, including serverURL, context
        // and the two preference stores.
        config_ = config;
        config.sharedPref.setPreference(APP_KEY_PREFERENCE, config.appKey);
        // Restores the user who was logged in at the last run. While it is null, requests carry no
        // userId.
        userId = config.sharedPref.getPreference(ModuleSessions.USER_ID_PREFERENCE);

        connectionQueue_ = new ConnectionQueue(this, config);
        eventQueue_ = new EventQueue(config.sharedPref);
        moduleEvents = new ModuleEvents(this, eventQueue_);
        moduleSessions = new ModuleSessions(this);
        moduleCrashes = new ModuleCrashes(this);
        moduleDynamicConfig = new ModuleDynamicConfig(this);
        moduleIAM = new ModuleIAM(this, config);
        modules.clear();
        modules.add(moduleEvents);
        modules.add(moduleSessions);
        modules.add(moduleCrashes);
        modules.add(moduleDynamicConfig);
        modules.add(moduleIAM);
        moduleEvents.addListener(moduleIAM);
        // Set before the modules start, so that calls made from initFinished pass the initialized
        // checks, such as the one in sendEventsForced.
        initialized = true;

        if (config.application != null) {
            config.application.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        }
        for (ModuleBase module : modules) {
            try {
                // Each module starts in list order, and an exception in one is logged so that the
                // rest still start.
                module.initFinished(config);
            } catch (Exception e) {
                // one module failing to start does not keep the others from working
                L.e("[CoreInternal] " + module.getClass().getSimpleName() + " failed to start", e);
            }
        }
        L.i("[CoreInternal] initialised, device id " + getDeviceID());

        // Device metrics are queued on every init.
        connectionQueue_.sendDeviceMetrics();
        // A non-null map from checkAppUpdated is recorded as a system event before the repeating
        // send begins.
        Map<String, Object> updated = DeviceInfo.checkAppUpdated(context_);
        if (updated != null) {
            moduleEvents.recordSystemEvent(DeviceInfo.APP_UPDATED_EVENT_KEY, updated);
        }
        PushHandler.sendCachedEvents(context_);

        // A daemon thread, so the timer never keeps the process from exiting.
        sendTimer = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "sdk-send-timer");
            thread.setDaemon(true);
            return thread;
        });
        // Fixed delay: the first send runs 60 seconds after init, and each later one 60 seconds
        // after the previous one finished. The catch matters because an exception that escaped
        // would cancel all later runs.
        sendTimer.scheduleWithFixedDelay(() -> {
            try {
                sendEventsForced();
            } catch (Exception e) {
                L.w("[CoreInternal] timed send failed", e);
            }
        }, SEND_INTERVAL_SECONDS, SEND_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public long getCurrentTimeMs() {
        return UtilsTime.currentTimestampMs();
    }

    /**
     * The logged-in user's id, or null while nobody is logged in.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Null before init.
     */
    public String getDeviceID() {
        // Reads the id through the connection queue, which exists only after init.
        return connectionQueue_ == null ? null : connectionQueue_.getDeviceId().getId();
    }

    /**
     * Null before init.
     */
    public String getServerURL() {
        return config_ == null ? null : config_.serverURL;
    }

    public ModuleEvents events() {
        return moduleEvents;
    }

    public ModuleSessions sessions() {
        return moduleSessions;
    }

    public ModuleCrashes crashes() {
        return moduleCrashes;
    }

    public ModuleIAM iamModule() {
        return moduleIAM;
    }

    /**
     * Sends the waiting events, and any other waiting request, now.
     */
    public void sendEventsForced() {
        if (!initialized) {
            L.e("[CoreInternal] init must be called before sending events");
            return;
        }
        // On an empty event queue sendEvents still ticks the connection queue, so stored requests
        // from earlier failures are retried.
        connectionQueue_.sendEvents(eventQueue_);
    }

    /**
     * Manual forwarding to the modules' onActivityStarted, separate from the registered lifecycle
     * callbacks.
     */
    public void onStart(Activity activity) {
        if (!initialized) {
            L.e("[CoreInternal] init must be called before onStart");
            return;
        }
        for (ModuleBase module : modules) {
            module.onActivityStarted(activity);
        }
    }

    /**
     * The host app leaves the foreground: what is waiting is sent.
     */
    public void onStop() {
        // Goes through sendEventsForced, so before init it only logs.
        sendEventsForced();
    }

    private class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            for (ModuleBase module : modules) {
                module.callbackOnActivityCreated(activity, savedInstanceState);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
            for (ModuleBase module : modules) {
                module.callbackOnActivityStarted(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            for (ModuleBase module : modules) {
                module.callbackOnActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            for (ModuleBase module : modules) {
                module.callbackOnActivityPaused(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            for (ModuleBase module : modules) {
                module.callbackOnActivityStopped(activity);
            }
            // Clamped at zero. For example, if the callbacks were registered while an activity was
            // already started, its stop moves the count from 0 to -1, which is reset to 0 and
            // still triggers a send.
            startedActivities--;
            if (startedActivities <= 0) {
                startedActivities = 0;
                onStop();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            for (ModuleBase module : modules) {
                module.callbackOnActivitySaveInstanceState(activity, outState);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            for (ModuleBase module : modules) {
                module.callbackOnActivityDestroyed(activity);
            }
        }
    }
}
