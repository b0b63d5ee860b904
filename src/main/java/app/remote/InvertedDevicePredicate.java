/*
 * Matches devices lacking a flag: mode 0 tests not favorite and any other mode tests not saved, so
 * removeIf keeps only flagged devices.
 */
package app.remote;

import java.util.function.Predicate;

public final class InvertedDevicePredicate implements Predicate<DeviceEntry> {
    public final int mode;
    public InvertedDevicePredicate(int mode) { this.mode = mode; }
    @Override public boolean test(DeviceEntry device) { return switch (mode){ case 0->!device.favorite; default->!device.saved; };}
}
