/*
 * Host-side signaling. Mode 0 is a timeout fallback that publishes the gathered offer if it has
 * not been published yet. Any other mode posts the local offer, polls for an answer every two
 * seconds with a refresh every minute, asks the user to approve untrusted viewers, reports the
 * decision and applies the answer.
 */
package app.remote;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.quaderix.aynaremote.HostService;

import org.json.JSONObject;
import org.webrtc.SessionDescription;

public final class SignalingRunnable implements Runnable {
    public final int mode;
    public final HostService service;
    public SignalingRunnable(HostService service, int mode) {
        this.mode = mode;
        this.service = service;
    }
    @Override public void run() {
        if(mode==0){if(HostService.enabled){if(!service.offerPublished.get()){Log.i("AynaRemote","Publishing gathered offer after timeout");service.publish();}}return;}
        try{
            service.postSignal("create",new JSONObject().put("sdp",service.peerConnection.getLocalDescription().description).put("owner",service.owner).put("nonce",service.nonce));
            // signaled and lastPublish let HostLicenseTicker republish the offer every 60 seconds.
            service.signaled=true;service.lastPublish=SystemClock.elapsedRealtime();service.setStatus("İzleyici bekleniyor");long refresh=SystemClock.elapsedRealtime()+60_000L;
            while(!Thread.currentThread().isInterrupted()){
                JSONObject answer=service.postSignal("answer",null);
                if(answer.has("sdp")){
                    // A device is trusted while its stored trust expiry, in epoch milliseconds, is
                    // still ahead; trusted devices skip the prompt.
                    String deviceCode=service.extractDeviceCode(answer);boolean trusted=deviceCode!=null&&service.getSharedPreferences("trust",Context.MODE_PRIVATE).getLong(deviceCode,0)>System.currentTimeMillis();String decision=trusted?"allow":null;
                    // Güvenilmeyen cihaz için kullanıcı kararı en fazla 120 saniye beklenir.
                    if(!trusted){service.getSharedPreferences("status",Context.MODE_PRIVATE).edit().putBoolean("trustAvailable",deviceCode!=null).apply();service.setStatus("Bağlantı isteği geldi · İzin ver veya Reddet");for(int i=0;i<120&&!Thread.currentThread().isInterrupted();++i){decision=service.getSharedPreferences("status",Context.MODE_PRIVATE).getString("decision",null);if(decision!=null)break;Thread.sleep(1000);}}
                    // A decision of allow:7 grants trust for 7 days; plain allow, a non-number or
                    // a value outside 1 to 365 allows without trust, and null after 120 tries
                    // denies.
                    boolean allow=decision!=null&&decision.startsWith("allow");int trustDays=0;if(allow&&decision.startsWith("allow:"))try{trustDays=Integer.parseInt(decision.substring(6));}catch(NumberFormatException ignored){}if(trustDays<1||trustDays>365||deviceCode==null)trustDays=0;
                    // The trust expiry is now plus the days in milliseconds, for example 7 days =
                    // 604,800,000 ms; a denial stops the service before the answer is applied.
                    service.postSignal("decision",new JSONObject().put("owner",service.owner).put("allow",allow));if(!allow){service.setStatus("Bağlantı reddedildi veya süre doldu");service.stopSelf();return;}if(trustDays>0)service.getSharedPreferences("trust",Context.MODE_PRIVATE).edit().putLong(deviceCode,System.currentTimeMillis()+trustDays*24L*60*60*1000).apply();
                    service.peerConnection.setRemoteDescription(new SdpLogObserver(0),new SessionDescription(SessionDescription.Type.ANSWER,answer.getString("sdp")));return;
                }
                if(SystemClock.elapsedRealtime()>=refresh){service.postSignal("refresh",new JSONObject().put("owner",service.owner));refresh=SystemClock.elapsedRealtime()+60_000L;}Thread.sleep(2000L);
            }
        }catch(Exception error){
            // Thread.sleep clears the interrupt flag when it throws, so InterruptedException is
            // checked separately; an interruption ends the run silently.
            if(!Thread.currentThread().isInterrupted()&&!(error instanceof InterruptedException)){
                Log.e("AynaRemote","Signaling failed",error);
                service.setStatus("Bağlantı hatası: "+error.getClass().getSimpleName());
                service.stopSelf();
            }
        }
    }
}
