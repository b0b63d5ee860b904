package app.remote;

import android.view.MenuItem;

import com.quaderix.aynaremote.MainActivity;

import java.util.ArrayList;

/**
 * The device options menu: kind 0 connects, 1 saves or renames, 2 turns favorite on or off and 3
 * deletes. Stored changes lock DeviceStore as the other writers do, then the list is redrawn.
 */
public final class MenuClickListener implements MenuItem.OnMenuItemClickListener {
    public final MainActivity activity;
    public final DeviceEntry device;
    public final int kind;
    public MenuClickListener(MainActivity activity, DeviceEntry device, int kind) {
        this.activity = activity;
        this.device = device;
        this.kind = kind;
    }
    @Override public boolean onMenuItemClick(MenuItem item) {
        switch (kind) {
            case 0: activity.connectToRoom(device.code); return true;
            case 1: activity.showSaveDeviceDialog(device); return true;
            default:
                synchronized (DeviceStore.class) {
                    ArrayList<DeviceEntry> devices = DeviceStore.loadDevices(activity);
                    DeviceEntry current = DeviceStore.findDevice(devices, device.code);
                    devices.removeIf(new DeviceMatchPredicate(device.code, kind));
                    // The stored entry, not the one the menu was built with, keeps its other fields.
                    if (kind == 2 && current != null) devices.add(new DeviceEntry(current.code, current.name, current.saved, !current.favorite, current.lastConnected));
                    DeviceStore.saveDevices(activity, devices);
                }
                activity.refreshDeviceList();
                return true;
        }
    }
}
