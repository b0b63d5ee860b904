package app.remote;

/**
 * Immutable saved-device record. lastConnected is epoch milliseconds, with 0 meaning never.
 */
public final class DeviceEntry {
    public final String code,name;
    public final boolean saved,favorite;
    public final long lastConnected;
    public DeviceEntry(String c,String n,boolean s,boolean f,long l){code=c;name=n;saved=s;favorite=f;lastConnected=l;}
}
