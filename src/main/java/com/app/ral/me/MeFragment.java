/*
 * A page with a single switch bound to the switch_serial preference. It shows the saved value, off
 * by default, and saves each change at once.
 */
package com.app.ral.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.R;

public class MeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Switch serial = new Switch(getContext());
        serial.setText(R.string.switch_serial);
        serial.setChecked(SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false));
        // checked is autoboxed to Boolean, so saveData stores it with putBoolean, which matches
        // the boolean read in RoomFragment.
        serial.setOnCheckedChangeListener((button, checked) -> SharedPrefUtils.saveData(button.getContext(), "switch_serial", checked));
        return serial;
    }
}
