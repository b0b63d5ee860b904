/*
 * Saves the name typed into a dialog for one device, then refreshes the activity's device list.
 */
package app.remote;

import android.content.DialogInterface;
import android.widget.EditText;

import com.quaderix.aynaremote.MainActivity;

import java.util.ArrayList;

public final class DeviceNameDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final DeviceEntry device;
    public final EditText input;
    public DeviceNameDialogListener(MainActivity activity, DeviceEntry device, EditText input) {
        this.activity = activity;
        this.device = device;
        this.input = input;
    }
    @Override public void onClick(DialogInterface dialog, int which) {
        // The list is reloaded inside the DeviceStore.class lock, the same monitor that static
        // synchronized loadDevices takes, so favorite and lastConnected come from the stored entry
        // rather than the dialog's snapshot; the entry is replaced, its name trimmed and marked
        // saved. A code that is not twelve digits stores nothing but still refreshes the list.
        String targetCode=device.code,targetName=input.getText().toString();synchronized(DeviceStore.class){if(targetCode.matches("[0-9]{12}")){ArrayList<DeviceEntry> updated=DeviceStore.loadDevices(activity);DeviceEntry current=DeviceStore.findDevice(updated,targetCode);updated.removeIf(new DeviceMatchPredicate(targetCode,0));updated.add(new DeviceEntry(targetCode,targetName.trim(),true,current!=null&&current.favorite,current==null?0:current.lastConnected));DeviceStore.saveDevices(activity,updated);}}activity.refreshDeviceList();
    }
}
