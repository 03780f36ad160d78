/*
 * Wraps the box endpoints of SystemBiz.get: the box list, which also fixes the app-wide selected
 * box, and the state of one box by its edge number. Results arrive on the main thread through
 * BizCallback.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.app.App;
import com.app.devlib.models.BoxBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.util.SharedPrefUtils;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class BoxBiz {

    /** Also selects the saved box, else the first one (then saved). */
    public static void getBoxs(Context context, BizCallback<List<BoxBean>> callback) {
        SystemBiz.get("box/list", new TypeToken<List<BoxBean>>() {}.getType(), (int code, String message, List<BoxBean> beans) -> {
            if (beans != null && !beans.isEmpty()) {
                // A saved choice wins, and the first box's edgeNo is only the default. With boxes
                // M1 and M2 and nothing saved, M1 is picked and written back at once. A null or
                // empty list leaves the selection unchanged.
                App.selectBoxDeviceNo = SharedPrefUtils.obtainStringData(context, "select_box", beans.get(0).edgeNo);
                SharedPrefUtils.saveData(context, "select_box", App.selectBoxDeviceNo);
            }
            callback.onResult(code, message, beans);
        });
    }

    public static void getSystemState(Context context, String edgeNo, BizCallback<SystemStateBean> callback) {
        // The edgeNo becomes the last path segment, so M1 gives box/systemstate/M1.
        SystemBiz.get("box/systemstate/" + edgeNo, SystemStateBean.class, callback);
    }
}
