/*
 * An upgrade prompt holding a message and a download URL. Its positive button checks the storage
 * permission. Once the permission is granted, it starts VersionUpgradeService with the URL and
 * closes the dialog. Without the permission it asks for it and stays open.
 */
package com.app.ral.views.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.app.devlib.service.VersionUpgradeService;
import com.app.ral.R;

public class VersionUpGradeDialog extends AlertDialog {
    private final Activity activity;
    private String upgradeUrl;

    public VersionUpGradeDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        // The button is added before creation, so it exists when onCreate replaces its listener.
        setButton(BUTTON_POSITIVE, activity.getString(R.string.upgrade), (OnClickListener) null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the dialog stays while the permission is asked for
        getButton(BUTTON_POSITIVE).setOnClickListener(v -> startVersionUpGrade());
    }

    public VersionUpGradeDialog setUpgradeText(String text) {
        setMessage(text);
        return this;
    }

    public VersionUpGradeDialog setUpgradeUrl(String url) {
        upgradeUrl = url;
        return this;
    }

    public void startVersionUpGrade() {
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 111 identifies this request in the activity's
            // onRequestPermissionsResult. The dialog stays open until the upgrade is actually
            // started.
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
            return;
        }
        activity.startService(new Intent(activity, VersionUpgradeService.class).putExtra("url", upgradeUrl));
        dismiss();
    }
}
