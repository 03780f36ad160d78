/*
 * Base class for the app's activities. onCreate sets the layout from getContentView and then runs
 * initViews, initListeners and initDatas in that order. The activity is registered on EventBus
 * from onCreate until onDestroy. A static counter shared by all subclasses tracks started
 * activities, so foreground and background events are posted once per app transition. Sizes can be
 * scaled from a 1920x1080 design.
 */
package com.app.ral;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.app.devlib.event.StringEvent;

import org.greenrobot.eventbus.EventBus;

public abstract class CBaseActivity extends FragmentActivity {
    private static int startedActivities;
    protected Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        // EventBus rejects a class with no @Subscribe method, so each subclass needs at least one.
        EventBus.getDefault().register(this);
        initViews();
        initListeners();
        initDatas();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Example: activity A starts (0 to 1, FOREGROUND is posted), B starts (1 to 2), A stops (2
        // to 1), and B stops (1 to 0, BACKGROUND is posted).
        if (startedActivities++ == 0)
            EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.FOREGROUND));
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (--startedActivities == 0)
            EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.BACKGROUND));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public abstract int getContentView();

    public abstract void initViews();

    public abstract void initListeners();

    public abstract void initDatas();

    public View getView(int id) {
        return findViewById(id);
    }

    /** from the 1920x1080 design */
    public int getViewWidth(int designPx) {
        // Multiplying before dividing keeps integer division from losing much. For example, 960 on
        // a 1280-pixel-wide screen gives 960 * 1280 / 1920 = 640.
        return designPx * getResources().getDisplayMetrics().widthPixels / 1920;
    }

    public int getViewHeight(int designPx) {
        // The same scaling against a height of 1080: 540 on a 720-pixel-high screen gives 360.
        return designPx * getResources().getDisplayMetrics().heightPixels / 1080;
    }

    public void closeDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }
}
