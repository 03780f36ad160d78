/*
 * Gson target for one box-list entry. RoomFragment lists the entries whose master matches the
 * selected box.
 */
package com.app.devlib.models;

public class BoxBean {
    public String edgeNo;
    public String master;
    /** 2 = offline */
    public int status;
}
