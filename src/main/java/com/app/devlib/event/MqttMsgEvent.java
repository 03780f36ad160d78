/*
 * Carries one MQTT message through EventBus. setData returns the event, so it can be built and
 * posted in one expression.
 */
package com.app.devlib.event;

import com.app.devlib.models.MQTTMsgBean;

public class MqttMsgEvent {
    private MQTTMsgBean data;

    public MqttMsgEvent setData(MQTTMsgBean data) {
        this.data = data;
        return this;
    }

    public MQTTMsgBean getData() {
        return data;
    }
}
