/*
 * Tests the MQTT path against an in-process Moquette broker. After the home page loads, the broker
 * is started and the activity restarted so the app connects. A set of topics is then published
 * until the app has received messages, and the subscriptions and home state are checked. A final
 * stop and restart checks a disconnect, a reconnect and a reload of the box data.
 */
package com.app.ral;

import static org.junit.Assert.*;

import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.util.mqtt.MqttBiz;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import java.net.URI;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public class MqttTest extends AppTestCase {
    final List<String> connects = new CopyOnWriteArrayList<>(), arrived = new CopyOnWriteArrayList<>();

    /**
     * EventBus's default POSTING mode delivers on the thread that posts, which is why the
     * recording list is thread-safe.
     */
    @Subscribe
    public void onMqttMsgEvent(MqttMsgEvent event) {
        arrived.add(event.getData().topic);
    }

    @Test
    public void subscribesTheSelectedBoxDeliversMessagesAndFollowsTheApp() throws Exception {
        Properties config = new Properties();
        // The broker listens on the port of the app's configured mqtt_server.
        config.setProperty("port", "" + URI.create(MqttBiz.mqtt_server).getPort());
        // Logins need credentials, and the authenticator below records each one.
        config.setProperty("allow_anonymous", "false");
        config.setProperty("persistence_enabled", "false");
        EventBus.getDefault().register(this);
        start();
        MqttBiz mqtt = MqttBiz.getInstance();
        // The broker is not running yet, so this first state comes from HTTP alone.
        waitFor(() -> pages().contains("mode: home"));
        controller.pause().stop();
        Server broker = new Server();
        // The authenticator returns the result of adding to a CopyOnWriteArrayList, which is
        // always true. Every login is therefore accepted and logged as user:password.
        broker.startServer(new MemoryConfig(config), List.of(), null, (client, user, password) -> connects.add(user + ":" + new String(password)), null);
        // Returning to the foreground makes the app connect to the broker, which is now running.
        controller.restart().resume();
        waitFor(() -> connects.size() == 1);
        // Publishes repeatedly because the subscriptions may not be in place yet. Each payload
        // sets the property named by the topic's second segment to x, so ral/M1/systemstate/sync
        // gives M1: x.
        waitFor(() -> {
            for (String topic : List.of("ral/E11/systemstate/sync", "ral/E21/properties/report", "ral/M2/systemstate/sync",
                    "ral/E11/properties/report", "ral/E12/properties/report", "ral/M1/properties/report", "ral/M1/systemstate/sync"))
                mqtt.publishMessage(topic, "{'properties':{'" + topic.split("/")[1] + "':'x'}}");
            return arrived.contains("ral/E12/properties/report") && pages().contains("M1: x");
        });
        // Only M1's two topics and the property reports of its edges E11 and E12 arrive. E21, M2
        // and E11's systemstate topic are not subscribed.
        assertEquals(Set.of("ral/M1/systemstate/sync", "ral/M1/properties/report", "ral/E11/properties/report", "ral/E12/properties/report"), new HashSet<>(arrived));
        // Home applies only messages whose topic names M1, so the E11 report leaves it unchanged.
        assertFalse(pages().contains("E11: "));

        controller.pause().stop();
        // Going to the background must disconnect the client from the broker.
        waitFor(() -> broker.listConnectedClients().isEmpty());
        requests.clear();
        controller.restart().resume();
        // Returning to the foreground logs in again with the same credentials and reloads the box
        // list and M1's state.
        waitFor(() -> connects.equals(List.of("ral:ral", "ral:ral")) && requests.contains("/box/systemstate/M1") && requests.contains("/box/list"));
        EventBus.getDefault().unregister(this);
        broker.stopServer();
    }
}
