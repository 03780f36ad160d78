/*
 * Wraps one Paho MQTT client behind a lazily created singleton that the app uses to receive device
 * messages. open connects on a background thread using the static credentials. Each successful
 * connect or automatic reconnect then rebuilds the subscriptions from the static topic templates,
 * filling in the selected box's device number and the edge numbers of the boxes it masters.
 * Incoming payloads are parsed into MQTTMsgBean and posted on EventBus, and connection loss and
 * reconnects are posted as StringEvent. setBoxs must be called before open, because the
 * subscription pass walks the box list.
 */
package com.app.devlib.util.mqtt;

import android.content.Context;
import android.text.TextUtils;

import com.app.devlib.app.App;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.event.StringEvent;
import com.app.devlib.models.BoxBean;
import com.app.devlib.models.MQTTMsgBean;

import java.util.List;
import java.util.Objects;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MqttBiz {
    /**
     * Broker URI read only when open creates the client, so changing it has no effect on a client
     * that already exists.
     */
    public static String mqtt_server = "tcp://203.0.113.10:1883";
    /**
     * Topic templates; String.replace swaps every "+" for a device or edge number, so
     * "dev/+/state" with device "A1" becomes "dev/A1/state".
     */
    public static List<String> subscriptions;
    /**
     * Shared by every caller; null means no open connection, and open refuses to run while it is
     * non-null.
     */
    static MqttClient client;
    /**
     * Both credentials must be non-empty or open returns without connecting.
     */
    public static String username;
    public static String password;

    /**
     * volatile so that the double-checked lock in getInstance never hands out a partly built
     * instance.
     */
    private static volatile MqttBiz instance = null;
    /**
     * Boxes scanned for edge topics; both subscribeTopics and unSubscribeTopics iterate it, so it
     * must be set before the connection completes.
     */
    private List<BoxBean> boxs;

    /**
     * Registering here ties the singleton to EventBus for the life of the process until destroy
     * unregisters it.
     */
    private MqttBiz() {
        EventBus.getDefault().register(this);
    }

    /**
     * Returns this so a call can chain as setBoxs(list).open(ctx).
     */
    public MqttBiz setBoxs(List<BoxBean> boxs) {
        this.boxs = boxs;
        return this;
    }

    public static MqttBiz getInstance() {
        if (instance == null) {
            synchronized (MqttBiz.class) {
                if (instance == null)// 双重检查的机制
                    instance = new MqttBiz();
            }
        }
        return instance;
    }

    /**
     * Remembered so that a FOREGROUND event can reopen with the same context; destroy clears it.
     */
    private Context context = null;

    public void open(Context context) {
        // The client check makes repeated open calls no-ops while a client exists, which stops a
        // second connection being created.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || client != null || context == null) {
            System.out.println("init failured, username->" + username + " password->" + (TextUtils.isEmpty(password) ? password : "***") + " client->" + client + " context->" + context);
            return;
        }
        System.out.println("mqttbiz open start");
        this.context = context;

        // Connecting blocks, so it runs on its own thread and open returns at once.
        new Thread(() -> {
            try {
                MemoryPersistence persistence = new MemoryPersistence();
                // The client id is "mqttandroid_" plus App.androidId, and the in-memory
                // persistence keeps nothing across restarts.
                client = new MqttClient(mqtt_server, "mqttandroid_" + App.androidId, persistence);
                MqttConnectOptions options = new MqttConnectOptions();
                // With a clean session the broker drops subscriptions on every connect, which is
                // why connectComplete subscribes again each time.
                options.setCleanSession(true);//非持久化
                // Automatic reconnect makes Paho call connectComplete with reconnect set to true.
                options.setAutomaticReconnect(true);//断线重连
                // Keep-alive is 30 seconds and the connect timeout is 10 seconds.
                options.setKeepAliveInterval(30);// 心跳间隔
                options.setConnectionTimeout(10);
                options.setUserName(username);
                options.setPassword(password.toCharArray());
                // The callback is installed before connecting so that connectComplete also fires
                // for the first connection.
                client.setCallback(new MyMqttCallback(context, this));
                client.connectWithResult(options);
                System.out.println("mqttbiz open end");
            } catch (Exception e) {
                e.printStackTrace();
                // Closing on failure resets client to null, so a later open call can try again.
                close();
            }
        }).start();
    }

    public void destroy() {
        EventBus.getDefault().unregister(this);
        this.context = null;
    }

    public void close() {
        System.out.println("mqttbiz close");
        if (client != null) {
            try {
                // Disconnect is attempted only while connected; close then releases the client,
                // and nulling the field re-enables open.
                if (client.isConnected()) client.disconnect();
                client.close();
                client = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The first loop covers the selected device. The second adds the templates for every box whose
     * master is the selected device, except the "systemstate/sync" one. Example: templates "t/+/s"
     * and "t/+/systemstate/sync", selected "M1", one box with edge "E1" and master "M1" give
     * t/M1/s, t/M1/systemstate/sync and t/E1/s.
     */
    public void subscribeTopics() {
        if (subscriptions == null || subscriptions.isEmpty())
            return;
        try {
            for (String subscription : subscriptions) {
                String tempHubTopic = subscription.replace("+", App.selectBoxDeviceNo);
                subscribeTopic(tempHubTopic);
            }

            for (BoxBean boxBean : boxs) {
                if (Objects.equals(App.selectBoxDeviceNo, boxBean.master)) {
                    for (String subscription : subscriptions) {
                        if (!subscription.endsWith("systemstate/sync")) {
                            String tempHubTopic = subscription.replace("+", boxBean.edgeNo);
                            subscribeTopic(tempHubTopic);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed subscribe is logged and skipped, so the outer loops continue with the other topics.
     */
    private void subscribeTopic(String topic) {
        try {
            client.subscribe(topic);
            System.out.println(" subscribeTopic topic->" + topic);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same topic set as subscribeTopics, but skips the device-level topics while no box
     * is selected.
     */
    public void unSubscribeTopics() {
        if (subscriptions == null || subscriptions.isEmpty())
            return;

        for (String subscription : subscriptions) {
            if (!TextUtils.isEmpty(subscription) && !TextUtils.isEmpty(App.selectBoxDeviceNo)) {
                String topic = subscription.replace("+", App.selectBoxDeviceNo);
                unSubscribeTopic(topic);
            }
        }

        for (BoxBean boxBean : boxs) {
            if (Objects.equals(App.selectBoxDeviceNo, boxBean.master)) {
                for (String subscription : subscriptions) {
                    if (!subscription.endsWith("systemstate/sync")) {
                        String tempHubTopic = subscription.replace("+", boxBean.edgeNo);
                        unSubscribeTopic(tempHubTopic);
                    }
                }
            }
        }
    }

    private void unSubscribeTopic(String topic) {
        try {
            client.unsubscribe(topic);
            System.out.println(" unSubscribeTopic topic->" + topic);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public void publishMessage(String topic, String message) {
        try {
            MqttMessage mes = new MqttMessage();
            // QoS 0 means at most once, with no delivery retry; the payload uses the platform
            // default charset.
            mes.setQos(0);
            mes.setPayload(message.getBytes());
            client.publish(topic, mes);
        } catch (MqttException e) {
            System.err.println("Error Publishing: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * ASYNC mode runs this off the poster's thread. FOREGROUND reopens the connection and
     * announces RECONNECT so views reload, and BACKGROUND drops the connection.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(StringEvent eventBean) {
        if (eventBean.getTitle().equals(StringEvent.FOREGROUND)) {
            open(context);
            EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.RECONNECT));
        }
        if (eventBean.getTitle().equals(StringEvent.BACKGROUND)) {
            close();
        }
    }

    /**
     * Holds the MqttBiz so that connection events can rebuild the subscriptions on it.
     */
    static class MyMqttCallback implements MqttCallback, MqttCallbackExtended {
        Context context;
        MqttBiz biz;

        public MyMqttCallback(Context context, MqttBiz biz) {
            this.context = context;
            this.biz = biz;
        }

        @Override
        public void connectionLost(Throwable throwable) {
            System.out.println("*********mqtt_connectionLost");

            try {
                // DISCONNECT is posted both as a StringEvent and as a bare String, reaching
                // subscribers of either type.
                EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.DISCONNECT));
                EventBus.getDefault().post(StringEvent.DISCONNECT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage mqttMessage) {
            try {
                String message = mqttMessage.toString();
                System.out.println("messageArrived*****" + topic + ":" + message);
                // The payload is parsed as JSON into MQTTMsgBean and tagged with its topic; a
                // malformed payload throws, is logged, and the message is dropped.
                MQTTMsgBean mqttMsgBean = SystemBiz.gson.fromJson(message, MQTTMsgBean.class);
                mqttMsgBean.topic = topic;

                SystemBiz.getJSONObject(message).optJSONObject("properties");
                EventBus.getDefault().post(new MqttMsgEvent().setData(mqttMsgBean));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken mqttDeliveryToken) {
            System.out.println("*********mqtt_deliveryComplete");
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            try {
                System.out.println("connect complete, reconnect->" + reconnect + " serverURI->" + serverURI);
                // Unsubscribing first clears the previous topic set before the current selection
                // and box list are subscribed.
                biz.unSubscribeTopics();
                biz.subscribeTopics();

                // RECONNECT is posted only for automatic reconnects, not for the first connect.
                if (reconnect) {
                    EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.RECONNECT));
                    EventBus.getDefault().post(StringEvent.RECONNECT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
