/*
 * Shows one box's state as key: value lines in a TextView. The state starts as the bean passed in.
 * refreshData replaces it with a fresh box/systemstate answer for the selected box. While the view
 * exists, MQTT messages whose topic names this box patch it in place.
 */
package com.app.ral.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.devlib.app.App;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.models.SystemStateBean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends Fragment {
    private SystemStateBean bean;
    private TextView stateView;

    public HomeFragment(SystemStateBean bean) {
        this.bean = bean;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered only while the view exists, so messages never reach a fragment whose
        // stateView is gone.
        EventBus.getDefault().register(this);
        stateView = new TextView(getContext());
        showState();
        return stateView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    public void refreshData() {
        // A failed request gives a null state, which leaves the current state on screen.
        BoxBiz.getSystemState(requireContext(), App.selectBoxDeviceNo, (code, message, state) -> {
            if (state != null) {
                bean = state;
                showState();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMsgEvent(MqttMsgEvent event) {
        MQTTMsgBean msg = event.getData();
        // The slashes make the match exact for a whole segment. For edgeNo M1,
        // ral/M1/systemstate/sync matches but ral/M11/x does not.
        if (bean != null && msg.properties != null && msg.topic.contains("/" + bean.edgeNo + "/")) {
            // Incoming keys overwrite existing ones and new keys are added; nothing is ever
            // removed.
            bean.properties.putAll(msg.properties);
            showState();
        }
    }

    private void showState() {
        StringBuilder text = new StringBuilder();
        // With no bean, the view is cleared to empty text.
        if (bean != null)
            bean.properties.forEach((key, value) -> text.append(key).append(": ").append(value).append('\n'));
        stateView.setText(text);
    }
}
