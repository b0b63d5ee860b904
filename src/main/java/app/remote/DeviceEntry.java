/*
 * Immutable record of one known device as kept by DeviceStore; lastConnected is in epoch
 * milliseconds, with 0 when no time is known.
 */
package app.remote;

public final class DeviceEntry {
    public final String code,name;
    public final boolean saved,favorite;
    public final long lastConnected;
    public DeviceEntry(String code,String name,boolean saved,boolean favorite,long lastConnected){this.code=code;this.name=name;this.saved=saved;this.favorite=favorite;this.lastConnected=lastConnected;}
}
