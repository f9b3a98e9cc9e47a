/*
 * Turns a Throwable into one crash report for the backend. The four public overloads all lead to
 * record: the handled pair passes nonFatal true, the unhandled pair false. record checks that the
 * core is initialised and the exception is present, builds a JSON object, and passes it to the
 * connection queue's sendCrash.
 */
package sdk.main.core;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends caught (handled) and fatal (unhandled) exceptions to the backend with their stack trace.
 */
public class ModuleCrashes extends ModuleBase {
    ModuleCrashes(CoreInternal coreInternal) {
        super(coreInternal);
    }

    public void recordHandledException(Exception exception) {
        record(exception, true);
    }

    public void recordHandledException(Throwable exception) {
        record(exception, true);
    }

    public void recordUnhandledException(Exception exception) {
        record(exception, false);
    }

    public void recordUnhandledException(Throwable exception) {
        record(exception, false);
    }

    /**
     * Both early returns only log, so nothing is sent before init or for a null throwable.
     */
    private void record(Throwable exception, boolean nonFatal) {
        if (!_int.isInitialized()) {
            _int.L.e("[ModuleCrashes] init must be called before recording exceptions");
            return;
        }
        if (exception == null) {
            _int.L.e("[ModuleCrashes] no exception given, ignoring the call");
            return;
        }
        // printStackTrace writes the whole trace, including any "Caused by" chain, into the
        // StringWriter.
        StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));
        JSONObject crash = new JSONObject();
        try {
            crash.put("name", exception.getClass().getName());
            crash.put("message", exception.getMessage());
            crash.put("stackTrace", stackTrace.toString());
            crash.put("nonFatal", nonFatal);
            // App and device fields are read when the report is built, so they describe the build
            // running at that moment.
            crash.put("appVersion", DeviceInfo.getAppVersion(_int.context_));
            crash.put("os", DeviceInfo.getOS());
            crash.put("osVersion", DeviceInfo.getOSVersion());
            crash.put("deviceModel", DeviceInfo.getDeviceModel());
        } catch (JSONException ignored) {
            // only string and boolean values are put, which cannot fail
        }
        _int.connectionQueue_.sendCrash(crash);
    }
}
