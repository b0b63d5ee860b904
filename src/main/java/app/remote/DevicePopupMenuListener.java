/*
 * Opens a popup menu anchored to a device's button with four entries. Each entry gets a
 * MenuClickListener carrying the same activity and device plus an action index from 0 to 3.
 */
package app.remote;

import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import com.quaderix.aynaremote.MainActivity;

public final class DevicePopupMenuListener implements View.OnClickListener {

    public final MainActivity activity;
    public final Button anchor;
    public final DeviceEntry device;

    public DevicePopupMenuListener(MainActivity activity, Button anchor, DeviceEntry device) {
        this.activity = activity;
        this.anchor = anchor;
        this.device = device;
    }

    @Override
    public void onClick(View v) {
        // The menu is rebuilt on every click, so the labels follow the device's flags at that
        // moment.
        PopupMenu menu = new PopupMenu(this.activity, this.anchor);
        menu.getMenu().add("Bağlan").setOnMenuItemClickListener(new MenuClickListener(this.activity, this.device, 0));
        // The labels of entries 1 and 2 change with the device's saved and favorite flags, but
        // their index does not, so MenuClickListener receives the same index for both labels.
        menu.getMenu().add(this.device.saved ? "Adını değiştir" : "Cihazlarıma kaydet").setOnMenuItemClickListener(new MenuClickListener(this.activity, this.device, 1));
        menu.getMenu().add(this.device.favorite ? "Favorilerden çıkar" : "Favorilere ekle").setOnMenuItemClickListener(new MenuClickListener(this.activity, this.device, 2));
        menu.getMenu().add("Listeden sil").setOnMenuItemClickListener(new MenuClickListener(this.activity, this.device, 3));
        menu.show();
    }
}
