/*
 * Runs GET requests against the configured api_url on a new thread and reads the JSON envelope of
 * code, message and data. It then posts the outcome to the main thread. Callers pass a path and a
 * Gson Type, and data is parsed into that type only when code is 0.
 */
package com.app.devlib.biz;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.app.devlib.app.App;
import com.app.devlib.models.AppVersionBean;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;

public class SystemBiz {
    public static final Gson gson = new Gson();
    /**
     * This handler is bound to the main looper, so every callback runs on the UI thread whichever
     * thread made the request.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static JSONObject getJSONObject(String json) throws JSONException {
        return new JSONObject(json);
    }

    public static void appVersion(Context context, BizCallback<AppVersionBean> callback) {
        get("app/version", AppVersionBean.class, callback);
    }

    /** Calls back on the main thread with the data, or a non-zero code (a non-200 answer throws). */
    static <T> void get(String path, Type type, BizCallback<T> callback) {
        new Thread(() -> {
            JsonObject answer;
            T bean = null;
            try {
                // api_url is joined directly to the path, so it must end with a slash for paths
                // such as app/version.
                InputStream in = ((HttpURLConnection) new URL(App.config.getProperty("api_url") + path).openConnection()).getInputStream();
                answer = gson.fromJson(new InputStreamReader(in, "UTF-8"), JsonObject.class);
                // A non-zero code keeps bean null but still passes on the server's own code and
                // message.
                if (answer.get("code").getAsInt() == 0)
                    bean = gson.fromJson(answer.get("data"), type);
            } catch (Exception e) {
                // Any failure, such as a network error, an HTTP error status or unreadable JSON,
                // is turned into code -1 with the exception text as the message.
                answer = new JsonObject();
                answer.addProperty("code", -1);
                answer.addProperty("message", e.toString());
            }
            int code = answer.get("code").getAsInt();
            String message = answer.get("message").getAsString();
            // Copied into an effectively final local so that the posted lambda can capture it.
            T result = bean;
            mainHandler.post(() -> callback.onResult(code, message, result));
        }).start();
    }
}
