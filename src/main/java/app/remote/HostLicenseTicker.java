/*
 * Once-a-second host tick that charges demo time while the data channel is open and republishes
 * the signal every 60 seconds; it reposts itself only while HostService.enabled is set.
 */
package app.remote;

import android.content.Context;
import android.os.SystemClock;

import com.quaderix.aynaremote.HostService;

import org.webrtc.DataChannel;

public final class HostLicenseTicker implements Runnable {
    public final HostService service;
    public HostLicenseTicker(HostService service) { this.service = service; }
    @Override public void run() {
        long now=SystemClock.elapsedRealtime();
        // A stored license expiry, in epoch seconds, later than now ends demo mode.
        if(service.demoMode&&service.getSharedPreferences("license",Context.MODE_PRIVATE).getLong("expires",0)>System.currentTimeMillis()/1000L)service.demoMode=false;
        if(service.demoMode){
            DataChannel channel=service.dataChannel;
            if(channel!=null&&channel.state()==DataChannel.State.OPEN){
                long remaining=LicenseClient.consumeDemoTime(service,Math.max(0,now-service.lastTickMs));if(remaining<=0){service.demoExpired=true;service.setStatus("Ücretsiz bağlantı süresi doldu · lisans etkinleştirin");service.stopSelf();return;}}}
        // Updated on every tick, so only the gap since the previous tick is charged and time with
        // the channel closed is never charged.
        service.lastTickMs=now;
        if(HostService.enabled&&service.signaled&&now-service.lastPublish>=60_000){service.lastPublish=now;service.executor.execute(new HostTask(this, 1));}
        if(HostService.enabled)service.handler.postDelayed(this,1000);
    }
}
