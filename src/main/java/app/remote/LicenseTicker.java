/*
 * Viewer's once-a-second tick: it charges demo time only while connected, disconnects when that
 * time runs out, runs HostTask mode 5 about once a minute and updates the trial label; it reposts
 * itself on every run.
 */
package app.remote;

import android.content.Context;
import android.os.SystemClock;

import com.quaderix.aynaremote.ViewerActivity;

import java.util.Locale;

import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

public final class LicenseTicker implements Runnable {
    public final ViewerActivity viewer;
    public LicenseTicker(ViewerActivity viewer) { this.viewer = viewer; }
    @Override public void run() {
        long now=SystemClock.elapsedRealtime();
        // The fullscreen flag is cleared once the stored license expiry, in epoch seconds, is in
        // the future.
        if(viewer.fullscreen&&viewer.getSharedPreferences("license",Context.MODE_PRIVATE).getLong("expires",0)>System.currentTimeMillis()/1000L)viewer.fullscreen=false;
        long remaining=LicenseClient.remainingDemoMs(viewer);
        DataChannel channel=viewer.dataChannel;PeerConnection peer=viewer.peerConnection;
        boolean connected=viewer.fullscreen&&channel!=null&&channel.state()==DataChannel.State.OPEN&&peer!=null&&(peer.iceConnectionState()==PeerConnection.IceConnectionState.CONNECTED||peer.iceConnectionState()==PeerConnection.IceConnectionState.COMPLETED);
        // Ücretsiz süre yalnız açık bağlantıda tüketilir.
        if(connected){
            remaining=LicenseClient.consumeDemoTime(viewer,Math.max(0,now-viewer.startTime));
            if(remaining<=0){viewer.showStatus("Ücretsiz bağlantı süresi doldu · lisans etkinleştirin");viewer.disconnect();}
        }
        // Reset on each tick, so the next charge is only the gap since this tick, about 1000 ms.
        viewer.startTime=now;
        if(now-viewer.lastUpdate>60_000){viewer.lastUpdate=now;viewer.workerExecutor.execute(new HostTask(this, 5));}
        // Remaining milliseconds are shown as mm:ss; for example 125000 gives 125000/60000 = 2
        // minutes and 125 % 60 = 5 seconds, so 02:05.
        viewer.trialText.setText(!viewer.fullscreen&&viewer.getSharedPreferences("license",Context.MODE_PRIVATE).getLong("expires",0)!=0?"Lisans etkin":String.format(Locale.ROOT,"Ücretsiz kalan: %02d:%02d",remaining/60000,(remaining/1000)%60));
        viewer.mainHandler.postDelayed(this,1000);
    }
}
