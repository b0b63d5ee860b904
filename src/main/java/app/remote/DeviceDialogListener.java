/*
 * Connects to the device chosen in a list dialog.
 */
package app.remote;

import android.content.DialogInterface;

import com.quaderix.aynaremote.MainActivity;

import java.util.ArrayList;

public final class DeviceDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final ArrayList<DeviceEntry> devices;
    public DeviceDialogListener(MainActivity activity, ArrayList<DeviceEntry> devices) {
        this.activity = activity;
        this.devices = devices;
    }
    /**
     * which is used as an index into devices, so the list must be in the same order as the dialog
     * items; a negative button index would throw.
     */
    @Override public void onClick(DialogInterface dialog, int which) { activity.connectToRoom(devices.get(which).code); }
}
