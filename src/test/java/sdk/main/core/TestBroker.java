package sdk.main.core;

import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * The Moquette MQTT broker on 127.0.0.1 (in memory, anonymous, no telemetry) for tests and the
 * start command. Logs connects, subscriptions and publishes, and keeps the topics subscribed.
 */
public final class TestBroker {
    /**
     * The port the broker really uses, also when start was given 0.
     */
    public final int port;
    private final Server server;
    /**
     * Holds exact filter strings, one entry per filter however many clients subscribed it, and any
     * unsubscribe of that filter removes it; onSubscribe notifies on this set's monitor.
     */
    private final Set<String> subscriptions = new HashSet<>();
    private MqttClient publisher;

    private TestBroker(int port, Server server) {
        this.port = port;
        this.server = server;
    }

    /** Starts a broker on the given port, 0 = a free port. */
    public static TestBroker start(int port) throws IOException {
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                port = socket.getLocalPort();
            }
        }
        Properties properties = new Properties();
        properties.setProperty(IConfig.HOST_PROPERTY_NAME, "127.0.0.1");
        properties.setProperty(IConfig.PORT_PROPERTY_NAME, String.valueOf(port));
        properties.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        properties.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        properties.setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false");
        Server server = new Server();
        // The broker is built before startServer because Log is an inner class and needs it to
        // reach the subscriptions set.
        TestBroker broker = new TestBroker(port, server);
        server.startServer(new MemoryConfig(properties), Collections.singletonList(broker.new Log()));
        System.out.println("[broker] listening on tcp://127.0.0.1:" + port);
        return broker;
    }

    /** Publishes a UTF-8 payload at QoS 1 through a Paho client of its own. */
    public synchronized void publish(String topic, String payload) throws MqttException {
        if (publisher == null) {
            // This client connects to the broker itself with a fixed client id, so its publishes
            // also pass through Log.onPublish.
            publisher = new MqttClient("tcp://127.0.0.1:" + port, "test-broker-publisher", new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            publisher.connect(options);
        }
        // The payload is sent at QoS 1 and not retained, so a subscriber that joins later does not
        // get it.
        publisher.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** The topic filters some client is subscribed to now. */
    public Set<String> subscriptions() {
        synchronized (subscriptions) {
            return new HashSet<>(subscriptions);
        }
    }

    /** The ids of the clients connected now. */
    public Set<String> connectedClients() {
        Set<String> ids = new HashSet<>();
        for (ClientDescriptor client : server.listConnectedClients()) ids.add(client.getClientID());
        return ids;
    }

    /** Waits until some client is subscribed to the topic; false on timeout. */
    public boolean awaitSubscription(String topic, long timeoutMs) throws InterruptedException {
        // Counts its own waits: Robolectric may stand in for System.nanoTime in test code.
        synchronized (subscriptions) {
            // Each round adds 20 ms to waited, whether the wait ran out or a notifyAll cut it
            // short, so the call can give up before timeoutMs has really passed. With timeoutMs
            // 100 it returns false after at most five waits. A timeout of 0 or less gives false at
            // once unless the filter is already there. The test is an exact string match.
            for (long waited = 0; !subscriptions.contains(topic); waited += 20) {
                if (waited >= timeoutMs) return false;
                subscriptions.wait(20);
            }
            return true;
        }
    }

    public synchronized void stop() {
        try {
            // A client that is not connected is still closed, and an MqttException is ignored so
            // the server still stops.
            if (publisher != null && publisher.isConnected()) publisher.disconnect();
            if (publisher != null) publisher.close();
        } catch (MqttException ignored) {
            // the broker goes away next anyway
        }
        publisher = null;
        // The server stops after the publisher, so the publisher's disconnect still reaches a
        // running broker.
        server.stopServer();
    }

    private class Log extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "TestBrokerLog";
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            System.out.println("[broker] session error: " + error);
        }

        @Override
        public void onConnect(InterceptConnectMessage msg) {
            System.out.println("[broker] connect " + msg.getClientID());
        }

        @Override
        public void onSubscribe(InterceptSubscribeMessage msg) {
            System.out.println("[broker] subscribe " + msg.getClientID() + " " + msg.getTopicFilter());
            synchronized (subscriptions) {
                // Adding and notifying under the same lock wakes an awaitSubscription that waits
                // for this filter.
                subscriptions.add(msg.getTopicFilter());
                subscriptions.notifyAll();
            }
        }

        @Override
        public void onUnsubscribe(InterceptUnsubscribeMessage msg) {
            System.out.println("[broker] unsubscribe " + msg.getClientID() + " " + msg.getTopicFilter());
            synchronized (subscriptions) {
                subscriptions.remove(msg.getTopicFilter());
            }
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            // toString reads the payload buffer without moving its reader index, and the message
            // then goes on to the base handler.
            System.out.println("[broker] publish " + msg.getTopicName() + " "
                    + msg.getPayload().toString(StandardCharsets.UTF_8));
            super.onPublish(msg);
        }
    }
}
