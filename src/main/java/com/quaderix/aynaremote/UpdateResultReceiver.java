package com.quaderix.aynaremote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import app.remote.UpdateManager;

/**
 * The installer's answer to UpdateManager.installUpdate: a request for the user's approval opens
 * the installer's own screen; success or failure becomes the update status.
 */
public class UpdateResultReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            UpdateManager.statusMessage = "Güncelleme kurulum onayı bekliyor";
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            UpdateManager.statusMessage = "Güncelleme kuruldu";
        } else {
            UpdateManager.statusMessage = "Güncelleme kurulamadı: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        }
    }
}
