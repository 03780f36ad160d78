/*
 * Loads config.properties from the app's assets into one shared Properties object when the process
 * starts. It then copies the MQTT server, credentials and topic list into MqttBiz and stores the
 * device's Android ID. Other code reads api_url and serial_port from the same config object.
 */
package com.app.devlib.app;

import android.app.Application;
import android.provider.Settings;

import com.app.devlib.util.mqtt.MqttBiz;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

public class App extends Application {
    public static String selectBoxDeviceNo;
    public static String androidId;
    public static final Properties config = new Properties();

    @Override
    public void onCreate() {
        super.onCreate();
        try (InputStream in = getAssets().open("config.properties")) {
            config.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        MqttBiz.mqtt_server = config.getProperty("mqtt_server");
        MqttBiz.username = config.getProperty("mqtt_username");
        MqttBiz.password = config.getProperty("mqtt_password");
        // The value is split on commas only, so "a,b" gives the topics a and b, and any spaces
        // next to the commas stay in the topic names.
        MqttBiz.subscriptions = Arrays.asList(config.getProperty("mqtt_topics").split(","));
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
