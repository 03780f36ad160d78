/*
 * Lists the edges of the selected box, one line per edge with its online or offline label. The
 * list is filled when the view is created unless switch_serial is on. refreshData can be called
 * again to reload the box list.
 */
package com.app.ral.room;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.devlib.app.App;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.models.BoxBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.R;

import java.util.Objects;

public class RoomFragment extends Fragment {
    public boolean isInit;
    private TextView boxesView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boxesView = new TextView(getContext());
        // Set once boxesView exists. refreshData writes to boxesView, so it must only run after
        // this point.
        isInit = true;
        if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false))
            refreshData();
        return boxesView;
    }

    public void refreshData() {
        // The application context outlives the fragment, so getString still works if the answer
        // arrives after the fragment is detached.
        Context context = requireContext().getApplicationContext();
        BoxBiz.getBoxs(context, (code, message, beans) -> {
            // A failed request leaves the last list on screen.
            if (beans == null)
                return;
            StringBuilder text = new StringBuilder();
            // Only entries whose master is the selected box are listed. With M1 selected, E11 and
            // E12 under master M1 appear, while E21 under another master does not. Status 2 gives
            // the offline label, and any other status gives the online label.
            for (BoxBean box : beans)
                if (Objects.equals(App.selectBoxDeviceNo, box.master))
                    text.append(box.edgeNo).append("  ").append(context.getString(box.status == 2 ? R.string.offline : R.string.online)).append('\n');
            boxesView.setText(text);
        });
    }
}
