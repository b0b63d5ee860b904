package app.remote;

import android.view.View;
import android.widget.TextView;

import com.quaderix.aynaremote.MainActivity;

/**
 * The update dialog's buttons: 1 checks now, 0 installs the verified update. Both run off the UI
 * thread and then show the outcome in the dialog's text.
 */
public final class UpdateClickListener implements View.OnClickListener, Runnable {
    public final MainActivity activity;
    public final TextView text;
    public final int action;
    public UpdateClickListener(MainActivity activity, TextView text, int action) {
        this.activity = activity;
        this.text = text;
        this.action = action;
    }
    public static String dialogText(String status) {
        return "Mevcut sürüm: 0.2.4\n\n" + status + "\n\nGüncellemeler otomatik indirilir ve imzayla doğrulanır. Kurulum Android onayı gerektirir.";
    }
    @Override public void onClick(View view) { new Thread(this, "ayna-update").start(); }
    @Override public void run() {
        String status;
        if (action == 1) { UpdateManager.checkForUpdates(activity.getApplicationContext()); status = UpdateManager.statusMessage; }
        else try { UpdateManager.installUpdate(activity); status = "Güncelleme yükleyiciye iletildi"; } catch (Exception error) { status = error.getMessage(); }
        String shown = dialogText(status);
        activity.runOnUiThread(() -> text.setText(shown));
    }
}
