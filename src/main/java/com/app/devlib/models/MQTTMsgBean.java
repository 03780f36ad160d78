/*
 * One MQTT message: its topic and the property map that HomeFragment merges into the state it
 * shows.
 */
package com.app.devlib.models;

import java.util.Map;

public class MQTTMsgBean {
    public String topic;
    public Map<String, Object> properties;
}
