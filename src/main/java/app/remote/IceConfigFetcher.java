package app.remote;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * The ICE servers for a room, as the server lists them.
 */
public abstract class IceConfigFetcher {
    public static PeerConnection.RTCConfiguration fetchIceServers(String room) throws IOException, JSONException {
        JSONArray servers = LicenseClient.request("ice.php?room=" + room, null).optJSONArray("ice_servers");
        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
        for (int i = 0; servers != null && i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            ArrayList<String> urls = new ArrayList<>();
            for (int j = 0; j < server.getJSONArray("urls").length(); j++) urls.add(server.getJSONArray("urls").getString(j));
            iceServers.add(PeerConnection.IceServer.builder(urls).setUsername(server.optString("username", "")).setPassword(server.optString("credential", "")).createIceServer());
        }
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        return configuration;
    }
}
