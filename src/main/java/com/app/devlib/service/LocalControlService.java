/*
 * A process-wide singleton that reads a box state locally instead of over HTTP. It opens the file
 * path given by serial_port in the config and parses that file's first line as SystemStateBean
 * JSON.
 */
package com.app.devlib.service;

import com.app.devlib.app.App;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.models.SystemStateBean;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class LocalControlService {
    private static final LocalControlService instance = new LocalControlService();

    public static LocalControlService get() {
        return instance;
    }

    /** null when the port can't be read */
    public SystemStateBean getSystemInfo() {
        try (BufferedReader reader = new BufferedReader(new FileReader(App.config.getProperty("serial_port")))) {
            // Only the first line is read. An empty file gives a null line, which Gson turns into
            // a null result.
            return SystemBiz.gson.fromJson(reader.readLine(), SystemStateBean.class);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
