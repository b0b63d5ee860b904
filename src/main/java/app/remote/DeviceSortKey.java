/*
 * Maps a DeviceEntry to a sort key. Kind 0 gives !saved, so saved devices (false) sort before
 * unsaved ones. Any other kind gives -lastConnected, so a larger lastConnected sorts first.
 */
package app.remote;

import java.util.function.Function;

public final class DeviceSortKey implements Function {

    public final int kind;

    public DeviceSortKey(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object value) {
        DeviceEntry entry = (DeviceEntry)value;
        switch (this.kind) {
            case 0: {
                return !entry.saved;
            }
            default: {
                return -entry.lastConnected;
            }
        }
    }
}
