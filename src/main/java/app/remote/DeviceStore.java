/*
 * Persists known devices as one JSON array string under the entries key of the devices
 * preferences. loadDevices parses and sorts; callers that change the list load it, edit it and
 * pass it to saveDevices while holding the DeviceStore.class lock, which loadDevices also takes.
 */
package app.remote;

import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DeviceStore {
    public static DeviceEntry findDevice(ArrayList<DeviceEntry> devices, String code) {
        for (DeviceEntry device : devices) {
            // The first match wins, null means no match, and code must not be null.
            if (code.equals(device.code)) return device;
        }
        return null;
    }
    public static synchronized ArrayList<DeviceEntry> loadDevices(Context context) {
        ArrayList<DeviceEntry> devices = new ArrayList<>();
        String json = context.getSharedPreferences("devices", Context.MODE_PRIVATE).getString("entries", "[]");
        try {
            JSONArray entries = new JSONArray(json);
            for(int index=0;index<entries.length();++index){
                JSONObject item=entries.getJSONObject(index);
                String code=item.optString("code","");
                // Entries whose code is not exactly twelve digits are dropped; if parsing throws,
                // the entries read before the failure are kept.
                if(code.matches("[0-9]{12}"))devices.add(new DeviceEntry(code,item.optString("name",""),item.optBoolean("saved",false),item.optBoolean("favorite",false),item.optLong("lastConnected",0)));
            }
        }catch (Exception ignored) {}
        devices.sort(Comparator.comparing(new DeviceSortKey(0)).thenComparing(new DeviceSortKey(1)));
        return devices;
    }
    public static void saveDevices(Context context, ArrayList<DeviceEntry> devices) {
        JSONArray entries = new JSONArray();
        for (DeviceEntry device : devices) {
            try {
                entries.put(new JSONObject().put("code", device.code).put("name", device.name)
                        .put("saved", device.saved).put("favorite", device.favorite).put("lastConnected", device.lastConnected));
            } catch (Exception ignored) {}
        }
        // apply updates the preferences in memory at once and writes to disk in the background.
        context.getSharedPreferences("devices", Context.MODE_PRIVATE).edit().putString("entries", entries.toString()).apply();
    }
}
