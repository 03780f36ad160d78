/*
 * End-to-end tests of MainActivity against the stub API. They cover the menu and pager, the home
 * and room pages for the selected box with its offline notice, the upgrade path through
 * permission, download and install, and the serial-port switch that lets a later run skip HTTP.
 * Each test starts the activity, waits for asynchronous answers with waitFor, and reads the
 * results from the shown views, dialogs, toasts and started components.
 */
package com.app.ral;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.service.VersionUpgradeService;
import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.me.MeFragment;
import com.app.ral.views.MenuPop;
import com.app.ral.views.dialogs.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.*;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startsWithThreePagesAndTheMenuSwitchesThem() throws Exception {
        MainActivity activity = start();
        // A box list with entries gives the pager an adapter, while an empty list leaves it
        // without one, as a later test checks.
        waitFor(() -> pager().getAdapter() != null);

        activity.findViewById(R.id.btn_menu).performClick();
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        // Checks that the menu has three entries and that the window is dimmed to 0.7 alpha while
        // the menu shows.
        assertTrue(pop instanceof MenuPop && ((ViewGroup) pop.getContentView()).getChildCount() == 3 && activity.getWindow().getAttributes().alpha == 0.7f);
        ((ViewGroup) pop.getContentView()).getChildAt(2).performClick();
        // The third entry shows the page holding the switch_serial label and closes the menu,
        // which restores full alpha.
        assertTrue(pages().contains(app.getString(R.string.switch_serial)) && !pop.isShowing());
        assertEquals(1.0f, activity.getWindow().getAttributes().alpha, 0);

        activity.onBackPressed();
        // A first back press only shows the double-click-exit toast.
        assertEquals(app.getString(R.string.double_click_exit), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Shared check: an offline notice is showing with only the i_know button. The negative button
     * is hidden because no label was ever set on it.
     */
    void assertOfflineDialog() throws InterruptedException {
        waitFor(() -> shown(ConfirmDialog.class) != null);
        AlertDialog dialog = shown(ConfirmDialog.class);
        assertEquals(app.getString(R.string.i_know), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void homeShowsTheFirstBoxAndRoomsItsEdgesTillTheBoxChanges() throws Exception {
        start();
        // The stub answers give home the temperature of box M1 and give room the two edges whose
        // master is M1.
        waitFor(() -> pages().contains("temperature: 22") && pages().contains("E11  在线\nE12  离线\n"));
        // E21 belongs to another master, so it is filtered out.
        assertFalse(pages().contains("E21"));
        // With nothing saved before, the first box, M1, was selected and persisted.
        assertEquals("M1", SharedPrefUtils.obtainStringData(app, "select_box", null));
        assertNull(shown(ConfirmDialog.class));

        // Selecting M2 by hand and broadcasting a box change with status 2 must raise the offline
        // notice and reload home with M2's state.
        App.selectBoxDeviceNo = "M2";
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.app.ral.CHANGE_BOX_ACTION").putExtra("status", 2));
        assertOfflineDialog();
        waitFor(() -> pages().contains("mode: away"));
    }

    @Test
    public void offlineFirstBoxSameVersionOrNoBoxes() throws Exception {
        // Single-quoted JSON works because Gson reads leniently. The list holds one box, which is
        // offline.
        answers.put("/box/list", "{'code':0,'message':'','data':[{'edgeNo':'M1','status':2}]}");
        answers.put("/app/version", "{'code':0,'message':'','data':{'number':120}}");
        start();
        assertOfflineDialog();
        // With version number 120, no upgrade prompt appears.
        assertNull(shown(VersionUpGradeDialog.class));
        // Closed before the second run, so only one activity is live at a time.
        controller.close();

        answers.put("/box/list", "{'code':0,'message':'','data':[]}");
        start();
        // The version check still runs with no boxes, but the pager gets no adapter.
        waitFor(() -> requests.contains("/app/version"));
        assertNull(pager().getAdapter());
    }

    @Test
    public void newerVersionAsksForStorageThenDownloadsAndInstalls() throws Exception {
        MainActivity activity = start();
        // The default stub version answer leads to the upgrade prompt, which cannot be cancelled.
        waitFor(() -> shown(VersionUpGradeDialog.class) != null);
        VersionUpGradeDialog dialog = shown(VersionUpGradeDialog.class);
        assertEquals("1.2.1: 修复若干问题", shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Without the permission, the click only asks for it under request code 111.
        assertEquals(111, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Drains the started-activity queue so that the later peek sees only the installer intent.
        shadowOf(app).getNextStartedActivity();
        String[] storage = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertTrue(dialog.isShowing());
        shadowOf(app).grantPermissions(storage);
        // Granting the permission and delivering the result must start the download and close the
        // dialog.
        activity.onRequestPermissionsResult(111, storage, new int[]{0});
        assertFalse(dialog.isShowing());
        Intent service = shadowOf(app).getNextStartedService();
        // Runs the service start by hand. The IntentService handles it on its worker thread, hence
        // the wait for the installer intent.
        Robolectric.buildService(VersionUpgradeService.class, service).create().startCommand(0, 1);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installed file's bytes must equal stubs/api/app/ral.apk, the file the stub server
        // served for the upgrade URL.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/api/app/ral.apk")), app.getContentResolver().openInputStream(install.getData()).readAllBytes());
        controller.close();
        // Closing the activity must stop the same service component.
        assertEquals(service.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
    }

    Switch meSwitch() {
        // Returns null until the MeFragment page has created its view.
        for (Fragment page : controller.get().getSupportFragmentManager().getFragments())
            if (page instanceof MeFragment)
                return (Switch) page.getView();
        return null;
    }

    @Test
    public void meSwitchStartsTheNextRunOnTheSerialPort() throws Exception {
        start();
        waitFor(() -> pager().getAdapter() != null && requests.contains("/app/version") && requests.contains("/box/list"));
        pager().setCurrentItem(1);
        waitFor(() -> meSwitch() != null);
        // Turns switch_serial on, and the setting is saved for the next run.
        meSwitch().performClick();
        // the cloud run stays started, so that the serial runs start no MQTT
        var cloud = controller;

        requests.clear();
        // The serial run reads its state from the stubs/serial file instead of the API.
        App.config.setProperty("serial_port", "stubs/serial");
        start();
        pager().setCurrentItem(1);
        // Home shows mode: local from the serial file, and the switch shows the saved on state.
        waitFor(() -> pages().contains("mode: local") && meSwitch() != null && meSwitch().isChecked());
        // Serial mode makes no HTTP request at all.
        assertEquals(0, requests.size());
        controller.close();
        // Closing the serial run stops no service.
        assertNull(shadowOf(app).getNextStoppedService());
        cloud.close();
    }
}
