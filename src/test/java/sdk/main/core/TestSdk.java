package sdk.main.core;

import android.app.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a fresh SDK per test and a ready Config.
 */
public final class TestSdk {
    private TestSdk() {
    }

    /**
     * Drops the CoreInternal singleton (stopping its send timer and letting a send in progress
     * finish, so no request goes out twice) and clears the process-wide
     * "already initialised" state of MqttController, so the next init starts from scratch.
     */
    public static void reset() {
        try {
            Field instanceField = null;
            for (Field field : CoreInternal.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == CoreInternal.class) {
                    instanceField = field;
                }
            }
            instanceField.setAccessible(true);
            CoreInternal old = (CoreInternal) instanceField.get(null);
            if (old != null) {
                Field timer = CoreInternal.class.getDeclaredField("sendTimer");
                timer.setAccessible(true);
                ExecutorService service = (ExecutorService) timer.get(old);
                if (service != null) {
                    service.shutdownNow();
                }
                if (old.connectionQueue_ != null) {
                    Field sender = ConnectionQueue.class.getDeclaredField("executor");
                    sender.setAccessible(true);
                    ExecutorService queue = (ExecutorService) sender.get(old.connectionQueue_);
                    queue.shutdown();
                    queue.awaitTermination(10, TimeUnit.SECONDS);
                }
            }
            instanceField.set(null, null);
            // A clock tick that was waiting when the last test's looper was cleared never comes:
            // turning the clock off here lets the next start begin a fresh one.
            IAMScopeKt.stopClockInvalidation();
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Class<?> mqtt = Class.forName("sdk.main.core.MqttController");
            for (Field field : mqtt.getDeclaredFields()) {
                if (field.getName().equals("inited") && field.getType() == boolean.class) {
                    field.setAccessible(true);
                    field.setBoolean(Modifier.isStatic(field.getModifiers()) ? null : mqtt.getField("INSTANCE").get(null), false);
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException("cannot reset the SDK", e);
        }
    }

    /**
     * A Config for the stand-in at serverUrl, with in-app messaging off.
     */
    public static Config config(Application app, String serverUrl) {
        Config config = new Config();
        config.appKey = "dGVzdA==";
        config.authKey = "test-auth-key";
        config.serverURL = serverUrl;
        config.context = app;
        config.application = app;
        config.enableInAppMessaging = false;
        config.mqttHost = "127.0.0.1";
        config.mqttPort = 1883;
        return config;
    }
}
