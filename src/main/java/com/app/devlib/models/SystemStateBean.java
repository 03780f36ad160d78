/*
 * State of one box, read from box/systemstate or from a serial line. Its properties are shown as
 * key: value lines.
 */
package com.app.devlib.models;

import java.util.Map;

public class SystemStateBean {
    public String edgeNo;
    public Map<String, Object> properties;
}
