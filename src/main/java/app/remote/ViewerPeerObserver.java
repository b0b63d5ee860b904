/*
 * Viewer peer-connection observer bound to one session generation. It hands incoming video to the
 * UI thread, routes the files and input data channels, starts ViewerConnectTask mode 1 when ICE
 * gathering completes, and on the first connection of the current session records the device with
 * its connection time and may show mouse help.
 */
package app.remote;

import android.content.Context;
import android.util.Log;

import com.quaderix.aynaremote.ViewerActivity;

import java.util.ArrayList;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.VideoTrack;

public final class ViewerPeerObserver implements PeerConnection.Observer {
    public final ViewerActivity viewer;
    public final int generation;
    public ViewerPeerObserver(ViewerActivity viewer, int generation) {
        this.viewer = viewer;
        this.generation = generation;
    }
    @Override public void onIceCandidate(IceCandidate candidate) { Log.i("AynaRemote","Viewer candidate="+candidate.sdp); }
    /**
     * Only streams that carry video are passed on, as PayloadTask mode 10 on the UI thread.
     */
    @Override public void onAddStream(MediaStream stream) { if(!stream.videoTracks.isEmpty())viewer.runOnUiThread(new PayloadTask(this, stream, 10)); }
    @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
        MediaStreamTrack track=receiver.track();
        Log.i("AynaRemote","Viewer track="+(track==null?"null":track.kind()));
        if(track instanceof VideoTrack)viewer.runOnUiThread(new PayloadTask(this, (VideoTrack)track, 9));
    }
    @Override public void onDataChannel(DataChannel channel) {
        Log.i("AynaRemote","Viewer channel="+channel.label()+" state="+channel.state());
        // The files channel needs viewer.fileTransfer already set; input becomes
        // viewer.dataChannel, which LicenseTicker checks is open; other labels are ignored.
        if("files".equals(channel.label())){FileTransfer transfer=viewer.fileTransfer;transfer.channel=channel;channel.registerObserver(new TransferChannelObserver(transfer,channel));}
        else if("input".equals(channel.label()))viewer.dataChannel=channel;
    }
    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        Log.i("AynaRemote","Viewer gathering="+state);
        if(state==PeerConnection.IceGatheringState.COMPLETE)viewer.workerExecutor.execute(new ViewerConnectTask(this, generation, 1));
    }
    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        Log.i("AynaRemote","Viewer ice="+state);
        // Callbacks from a superseded session are only logged, so a late FAILED cannot mark the
        // new session as disconnected.
        if(viewer.sessionId.get()!=generation)return;
        if(state==PeerConnection.IceConnectionState.CONNECTED||state==PeerConnection.IceConnectionState.COMPLETED){
            viewer.showStatus("Bağlı");
            viewer.runOnUiThread(new HostTask(this, 6));
            // The device record and mouse help run only while connectionRecorded is false, and
            // this observer never clears it.
            if(!viewer.connectionRecorded){
                // Set before the store write, so when ICE reports CONNECTED and then COMPLETED,
                // the second call skips the record.
                viewer.connectionRecorded=true;
                // Bağlanılan cihazı son bağlantı zamanıyla listeye kaydet.
                String room=viewer.room;
                // Holds the same DeviceStore.class monitor as loadDevices and the rename dialog,
                // so their edits do not interleave; room codes that are not twelve digits are not
                // stored.
                synchronized(DeviceStore.class){
                    if(room.matches("[0-9]{12}")){
                        ArrayList<DeviceEntry> devices=DeviceStore.loadDevices(viewer);
                        DeviceEntry previous=DeviceStore.findDevice(devices,room);
                        // Removing and then adding replaces the entry, keeping name, saved and
                        // favorite from the previous record but stamping the current time.
                        devices.removeIf(new DeviceMatchPredicate(room,1));
                        devices.add(new DeviceEntry(room,previous==null?"":previous.name,previous!=null&&previous.saved,previous!=null&&previous.favorite,System.currentTimeMillis()));
                        DeviceStore.saveDevices(viewer,devices);
                    }
                }
                // Mouse help defaults to on when the viewer preference has never been set.
                if(viewer.getSharedPreferences("viewer",Context.MODE_PRIVATE).getBoolean("mouseHelp",true))viewer.runOnUiThread(new ViewerActionTask(viewer, 7));
            }
        }
        if(state==PeerConnection.IceConnectionState.FAILED||state==PeerConnection.IceConnectionState.DISCONNECTED)viewer.showStatus("Bağlantı kesildi");
    }
    @Override public void onSignalingChange(PeerConnection.SignalingState state) { Log.i("AynaRemote","Viewer signaling="+state); }
    @Override public void onIceConnectionReceivingChange(boolean receiving) {}
    @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
    @Override public void onRemoveStream(MediaStream stream) {}
    @Override public void onRenegotiationNeeded() {}
}
