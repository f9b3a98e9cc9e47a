package sdk.main.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Requests for the backend. Each one is stored in SharedPref's connection queue as
 * "<path>?<form body>" and stays there until the server accepts it; sending runs on one background
 * thread, oldest first, and stops at the first failure so the order is kept for the next try.
 *
 * The form body carries appKey, deviceId, appId (package name), sdkName, sdkVersion, timestamp
 * (epoch ms), userId when one is logged in, data (the request's JSON) and checksum, which is
 * SdkChecksumGeneratorUtil.checksum(data, timestamp, deviceId, appKey, appId).
 * The server accepts a request by answering 2xx with a JSON object whose "success" is true.
 */
public class ConnectionQueue {
    static final String PATH_DEVICE = "/api/sdk/device";
    static final String PATH_EVENTS = "/api/sdk/events";
    static final String PATH_LOGIN = "/api/sdk/user/login";
    static final String PATH_LOGOUT = "/api/sdk/user/logout";
    static final String PATH_PROFILE = "/api/sdk/user/profile";
    static final String PATH_CRASH = "/api/sdk/crash";
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    private final CoreInternal core;
    private final DeviceId deviceId;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "sdk-connection-queue");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicBoolean sendScheduled = new AtomicBoolean(false);

    ConnectionQueue(CoreInternal core, Config config) {
        this.core = core;
        this.deviceId = new DeviceId(config.sharedPref);
    }

    public DeviceId getDeviceId() {
        return deviceId;
    }

    /**
     * The device and push metrics, sent at every start.
     */
    void sendDeviceMetrics() {
        Map<String, Object> metrics = DeviceInfo.getDeviceMetrics(core.context_);
        metrics.putAll(DeviceInfo.getPushMetrics());
        addRequest(PATH_DEVICE, Utils.objectifyMap(metrics).toString());
    }

    /**
     * Moves every stored event into one request.
     */
    synchronized void sendEvents(EventQueue eventQueue) {
        if (eventQueue.size() == 0) {
            tick();
            return;
        }
        String encodedEvents = eventQueue.events();
        addRequest(PATH_EVENTS, decode(encodedEvents));
    }

    void sendUser(String path, JSONObject user) {
        addRequest(path, user.toString());
    }

    void sendCrash(JSONObject crash) {
        addRequest(PATH_CRASH, crash.toString());
    }

    private void addRequest(String path, String json) {
        Config config = core.config_;
        Context context = core.context_;
        String timestamp = String.valueOf(UtilsTime.currentTimestampMs());
        String appId = DeviceInfo.getAppId(context);
        String checksum = SdkChecksumGeneratorUtil.Companion.checksum(json, timestamp, deviceId.getId(), config.appKey, appId);
        StringBuilder body = new StringBuilder()
                .append("appKey=").append(UtilsNetworking.urlEncodeString(config.appKey))
                .append("&deviceId=").append(UtilsNetworking.urlEncodeString(deviceId.getId()))
                .append("&appId=").append(UtilsNetworking.urlEncodeString(appId))
                .append("&sdkName=").append(UtilsNetworking.urlEncodeString(CoreInternal.INTRACK_SDK_NAME))
                .append("&sdkVersion=").append(UtilsNetworking.urlEncodeString(CoreInternal.INTRACK_SDK_VERSION_STRING))
                .append("&timestamp=").append(timestamp);
        String userId = core.getUserId();
        if (userId != null) {
            body.append("&userId=").append(UtilsNetworking.urlEncodeString(userId));
        }
        body.append("&data=").append(UtilsNetworking.urlEncodeString(json))
                .append("&checksum=").append(checksum);
        // form encoding turns every ':' into %3A, so no request holds the queue's ":::" delimiter
        config.sharedPref.addConnection(path + "?" + body);
        tick();
    }

    /**
     * Starts sending the stored requests unless a send is already waiting to run.
     */
    void tick() {
        if (!sendScheduled.compareAndSet(false, true)) {
            return;
        }
        executor.execute(() -> {
            sendScheduled.set(false);
            SharedPref sharedPref = core.config_.sharedPref;
            for (String request : sharedPref.connections()) {
                if (!send(request)) {
                    break;
                }
                sharedPref.removeConnection(request);
            }
        });
    }

    /**
     * Returns true only when the server accepted the request.
     */
    private boolean send(String request) {
        int split = request.indexOf('?');
        String path = split < 0 ? request : request.substring(0, split);
        byte[] body = (split < 0 ? "" : request.substring(split + 1)).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(core.getServerURL() + path).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            String answer = readAll(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            boolean accepted = code >= 200 && code < 300 && new JSONObject(answer).optBoolean("success", false);
            core.L.d("[ConnectionQueue] " + path + " answered " + code + (accepted ? ", accepted" : ", kept for a retry"));
            return accepted;
        } catch (Exception e) {
            core.L.w("[ConnectionQueue] " + path + " failed, kept for a retry", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }

    private static String decode(String formEncoded) {
        try {
            return java.net.URLDecoder.decode(formEncoded, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return formEncoded;
        }
    }
}
