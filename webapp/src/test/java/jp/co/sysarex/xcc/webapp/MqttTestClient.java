/*
 * Synchronous paho client for MqttIT: the constructor connects with a clean session and in-memory
 * persistence, and the public methods take and return only JDK types so MqttIT can call them by
 * reflection across class loaders. Every method relies on the connection made in the constructor;
 * close ends it.
 */
package jp.co.sysarex.xcc.webapp;

import java.nio.charset.StandardCharsets;
import java.util.Queue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The MQTT client of MqttIT (paho). MqttIT loads this class and paho in a class loader of their
 * own and calls it by reflection, so only JDK types cross: paho must not be visible to the webapp.
 */
public class MqttTestClient {

	private final MqttClient client;

	public MqttTestClient(String brokerUrl, String clientId) throws Exception {
		client = new MqttClient(brokerUrl, clientId, new MemoryPersistence());
		MqttConnectOptions opts = new MqttConnectOptions();
		// A clean session keeps no subscriptions or queued messages from earlier connections under
		// the same id.
		opts.setCleanSession(true);
		client.connect(opts);
	}

	/** publishes with QoS 1 */
	public void publish(String topic, byte[] payload, Boolean retained) throws Exception {
		MqttMessage msg = new MqttMessage(payload);
		msg.setQos(1);
		// Boolean rather than boolean, because MqttIT's reflective call passes the flag boxed.
		msg.setRetained(retained.booleanValue());
		client.publish(topic, msg);
	}

	/** subscribes with QoS 1; each payload (UTF-8) is added to the queue */
	public void subscribe(String topic, Queue<String> received) throws Exception {
		// The callback runs on paho's thread, so the queue passed in must be safe to add to from
		// another thread.
		client.subscribe(topic, 1, (t, m) -> received.add(new String(m.getPayload(), StandardCharsets.UTF_8)));
	}

	public void unsubscribe(String topic) throws Exception {
		client.unsubscribe(topic);
	}

	public void close() throws Exception {
		// Disconnect first, then release the client's resources.
		client.disconnect();
		client.close();
	}
}
