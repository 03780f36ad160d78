/*
 * Gson target for the data of the app/version answer: a version number, a message and a download
 * URL.
 */
package com.app.devlib.models;

public class AppVersionBean {
    public int number;
    public String msg;
    public String downloadUrl;
}
