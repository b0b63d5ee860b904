/*
 * Handles the main activity's menu items, with one action code per listener: file picking,
 * accessibility settings, showing or hiding the admin panel, stopping the host service, the update
 * dialog and, for any other code, an about dialog. Each branch returns true, marking the item
 * handled.
 */
package app.remote;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaderix.aynaremote.HostService;
import com.quaderix.aynaremote.MainActivity;

public final class MainMenuListener implements MenuItem.OnMenuItemClickListener {
    public final int action;
    public final MainActivity activity;
    public MainMenuListener(MainActivity activity, int action) { this.action = action; this.activity = activity; }
    @Override public boolean onMenuItemClick(MenuItem item) {
        switch(action){
            case 0:activity.openFilePicker();return true;
            case 1:activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));return true;
            case 2:activity.adminPanel.setVisibility(View.VISIBLE); activity.licenseInput.requestFocus();return true;
            case 3:activity.adminPanel.setVisibility(View.GONE);return true;
            // Stopping HostService ends sharing, while the status text keeps the device code
            // visible.
            case 4:activity.stopService(new Intent(activity,HostService.class));activity.statusText.setText("Paylaşım durduruldu.\nCihaz kodu: "+activity.roomCode);return true;
            case 5:{
                String status=UpdateManager.statusMessage;
                LinearLayout content=new LinearLayout(activity);content.setOrientation(LinearLayout.VERTICAL);content.setPadding(32,24,32,24);
                TextView text=new TextView(activity);text.setText(UpdateClickListener.dialogText(status));content.addView(text);
                // The buttons get null listeners here and real ones after show, because getButton
                // returns null before the dialog is shown; a listener set directly on the button
                // view also keeps the dialog open after Update or Check now is clicked.
                AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Güvenli otomatik güncelleme").setView(content).setPositiveButton("Güncelle",null).setNeutralButton("Şimdi denetle",null).setNegativeButton("Kapat",null).create();dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new UpdateClickListener(activity,text,0));
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new UpdateClickListener(activity,text,1));return true;}
            default:new AlertDialog.Builder(activity).setTitle("Ayna Remote hakkında").setMessage("Ayna Remote 0.2.4\n\nGeliştirici: Deniz Aksoy\n\nŞifreli uzak ekran paylaşımı.").setPositiveButton("Tamam",null).show();return true;
        }
    }
}
