/*
 * An EventBus event whose title names an app-state change, one of the four constants.
 * CBaseActivity posts FOREGROUND when the first activity starts and BACKGROUND when the last one
 * stops.
 */
package com.app.devlib.event;

public class StringEvent {
    public static final String FOREGROUND = "foreground";
    public static final String BACKGROUND = "background";
    public static final String RECONNECT = "reconnect";
    public static final String DISCONNECT = "disconnect";

    private String title;

    public StringEvent setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }
}
