/*
 * Downloads an APK from the url extra into the app's private files directory. It then opens the
 * system installer on that file through a FileProvider content URI. As an IntentService it handles
 * each start on a worker thread, so the blocking download stays off the UI thread.
 */
package com.app.devlib.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class VersionUpgradeService extends IntentService {

    public VersionUpgradeService() {
        super("VersionUpgradeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The file name is fixed, so each download overwrites the previous one.
        File apk = new File(getFilesDir(), "upgrade.apk");
        try (InputStream in = new URL(intent.getStringExtra("url")).openStream();
             OutputStream out = new FileOutputStream(apk)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, and copying stops there.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed download returns here, before the installer is started.
            return;
        }
        // The read grant lets the installer open the private file. NEW_TASK is needed to start an
        // activity from a service context.
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
