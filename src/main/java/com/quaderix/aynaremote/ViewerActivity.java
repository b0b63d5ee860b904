/*
 * Builds a remote-viewing screen entirely in code and connects it to a remote host over WebRTC.
 * Entering a 12-digit device code starts work on a single worker thread, where waitForOffer polls
 * an HTTP signalling endpoint until the host publishes an offer. Where the host must approve, the
 * request carries a device public key and a signature made with an Android Keystore EC key. The
 * offer is then applied to a new PeerConnection and the remote video is drawn in a
 * SurfaceViewRenderer, while keys, text and pointer input travel to the host as small JSON
 * messages on the data channel. The sessionId counter is shared state: startViewing and disconnect
 * each bump it, and the polling loop ends once its captured value goes stale. Fullscreen saves the
 * scale mode, keyboard-row visibility and orientation on entry and restores them on exit.
 */
package com.quaderix.aynaremote;

import app.remote.ActionClickListener;
import app.remote.FileTransfer;
import app.remote.HostTask;
import app.remote.IceConfigFetcher;
import app.remote.LicenseTicker;
import app.remote.MouseHelpToggleListener;
import app.remote.OfferSetObserver;
import app.remote.VideoLayoutListener;
import app.remote.ViewerActionTask;
import app.remote.ViewerClickListener;
import app.remote.ViewerConnectTask;
import app.remote.ViewerInsetsPaddingListener;
import app.remote.ViewerMenuListener;
import app.remote.ViewerPeerObserver;
import app.remote.ViewerSink;
import app.remote.ViewerTextUpdater;
import app.remote.ViewerTouchListener;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class ViewerActivity extends Activity {
    public static final int defaultMode = 0;

    /**
     * Base endpoint for every signalRequest; the action, room, platform, version and an optional
     * request id are appended to it as query parameters.
     */
    static final String SIGNAL = "https://signal.example/aynaremote/signal.php";
    static final String VERSION = "0.2.4";

    /**
     * startViewing hands connection work to this single thread, so attempts run one at a time and
     * off the main thread; onDestroy stops it with shutdownNow.
     */
    public final ExecutorService workerExecutor = Executors.newSingleThreadExecutor();

    public EditText chatInput;
    public Button fullscreenButton;
    public Button menuButton;
    public EglBase eglBase;
    public long lastUpdate;
    /**
     * Zero means the remote frame size is unknown: disconnect resets it to zero, and
     * updateVideoLayout then falls back to MATCH_PARENT.
     */
    public int videoWidth;
    public LinearLayout panel;
    public TextView titleText;
    /**
     * Set from SystemClock.elapsedRealtime in onCreate, at the same moment statusPoller is first
     * scheduled.
     */
    public long startTime;
    public LinearLayout actionRow;
    public Button exitFullscreenButton;
    public Button viewMenuButton;
    public LinearLayout fileRow;
    public final ViewerSink videoSink = new ViewerSink(this);
    public TextView transferStatusText;
    public int frameCount;
    public VideoTrack remoteVideoTrack;
    /**
     * Both startViewing and disconnect increment this counter, and waitForOffer compares it with
     * the value it was given. Any change ends an older attempt at its next check.
     */
    public final AtomicInteger sessionId = new AtomicInteger();
    public float lastWheelY;
    /**
     * Top padding for the panel outside fullscreen; it starts at the same 12 used in onCreate, and
     * toggleFullscreen reapplies it on exit.
     */
    public int topPadding = 12;
    public LinearLayout textRow;
    /**
     * room is the validated 12-digit code and is used unencoded in the query string. nonce comes
     * from presence or offer responses and is signed together with room in createDeviceAuth.
     */
    public String room, nonce;
    public EditText deviceCodeInput;
    /**
     * disconnect sets this to true and startViewing sets it to false; being volatile, a write is
     * visible to other threads without locking.
     */
    public volatile boolean disconnecting;
    public FrameLayout videoContainer;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final LicenseTicker statusPoller = new LicenseTicker(this);
    public PeerConnection peerConnection;
    /**
     * The saved* fields snapshot state on entering fullscreen; leaving it restores scaleFill, and
     * the keyboard row comes back only if savedKeyboardVisible is set.
     */
    public boolean isFullscreen, scaleFill, savedScaleFill, savedKeyboardVisible;
    public PeerConnectionFactory peerConnectionFactory;
    public TextView statusText;
    public boolean connectionRecorded, mouseHelpShown;
    /**
     * Captured in toggleFullscreen on entry and reapplied on exit; it starts as unspecified.
     */
    public int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public TextView trialText;
    public SurfaceViewRenderer videoRenderer;
    public int videoHeight;
    /**
     * Maps an Android key code to the name sent on key down, so the matching up sends the same
     * name. disconnect clears it, so no stale presses survive a new session.
     */
    public final HashMap <Integer, String> pressedKeys = new HashMap <Integer, String>();
    public DataChannel dataChannel;
    public volatile boolean fullscreen;
    public boolean pointerDown;
    public FileTransfer fileTransfer;

    /**
     * Labels Bağlan and Gönder get the primary style and every other label the secondary one. The
     * click runs action through an ActionClickListener with code 2.
     */
    public final void addButton(LinearLayout row, String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        styleButton(button, text.equals("Bağlan") || text.equals("Gönder"));
        row.addView(button);
        button.setOnClickListener(new ActionClickListener (action, 2));
    }

    /**
     * Incrementing sessionId first makes any in-flight attempt stale before teardown starts. The
     * two messages go out while the channel is still open, because sendMessage drops everything
     * once dataChannel is closed or null. The factory is disposed only after the connection that
     * it created.
     */
    public final void disconnect() {
        sessionId.incrementAndGet();
         disconnecting = true;
        pressedKeys.clear();
        videoHeight = 0; videoWidth = 0;
        // The sink is detached before the track reference is dropped, so no further frames reach
        // videoSink.
        if (remoteVideoTrack != null) {
            remoteVideoTrack.removeSink(videoSink);
            remoteVideoTrack = null;
        }
        // Each send has its own try, so a failure building or sending release does not skip
        // disconnect.
        try { sendMessage(new JSONObject().put("type", "release")); } catch (Exception ignored) {}
        try { sendMessage(new JSONObject().put("type", "disconnect")); } catch (Exception ignored) {}
        if (dataChannel != null) { dataChannel.close(); dataChannel.dispose(); dataChannel = null; }
        if (peerConnection != null) { peerConnection.close(); peerConnection.dispose(); peerConnection = null; }
        if (peerConnectionFactory != null) { peerConnectionFactory.dispose(); peerConnectionFactory = null; }
    }

    /**
     * Uses a single EC P-256 signing key kept under a fixed Keystore alias. It signs the ASCII
     * text nonce:room with SHA256withECDSA; for example, nonce ab and room 123456789012 give the
     * signed text ab:123456789012. The encoded public key and the signature are returned as
     * unpadded, single-line, URL-safe base64.
     */
    public final JSONObject createDeviceAuth() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException,
            UnrecoverableKeyException, CertificateException, JSONException {
        String alias = "ayna_remote_viewer";
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore provider must be loaded, here with a null parameter, before aliases
        // can be queried.
        store.load(null);
        // The key pair is generated only when the alias is absent, so later calls reuse it and the
        // server sees the same device_pub each time.
        if (!store.containsAlias(alias)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(
                new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build()
            );
            generator.generateKeyPair();
        }
        byte[] publicKey = store.getCertificate(alias).getPublicKey().getEncoded();
        // The password is null because Keystore entries are not password-protected; the result is
        // used only to initialise the Signature.
        PrivateKey privateKey = (PrivateKey) store.getKey(alias, null);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(privateKey);
        signature.update((nonce + ":" + room).getBytes(StandardCharsets.US_ASCII));
        // URL_SAFE uses - and _, NO_WRAP keeps one line and NO_PADDING drops trailing =
        // characters.
        return new JSONObject()
            .put("device_pub", Base64.encodeToString(publicKey, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING))
            .put("device_sig", Base64.encodeToString(signature.sign(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
    }

    /**
     * Keys go to the framework unless a peer connection exists, the data channel is open, neither
     * EditText has focus and the device id is not negative.
     */
    @Override public final boolean dispatchKeyEvent(KeyEvent event) {
        if (peerConnection == null || dataChannel == null || dataChannel.state() != DataChannel.State.OPEN || deviceCodeInput.hasFocus() || chatInput.hasFocus() || event.getDeviceId() < 0) return super.dispatchKeyEvent(event);
        // On key up the name is removed from pressedKeys, so an up is forwarded only for a key
        // whose down was forwarded. On any other action the switch supplies names for navigation
        // and modifier keys.
        String key = event.getAction() == KeyEvent.ACTION_UP ? pressedKeys.remove(event.getKeyCode()) : switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_ENTER -> "Enter";
            case KeyEvent.KEYCODE_DEL -> "BackSpace";
            case KeyEvent.KEYCODE_TAB -> "Tab";
            case KeyEvent.KEYCODE_ESCAPE -> "Escape";
            case KeyEvent.KEYCODE_DPAD_LEFT -> "ArrowLeft";
            case KeyEvent.KEYCODE_DPAD_RIGHT -> "ArrowRight";
            case KeyEvent.KEYCODE_DPAD_UP -> "ArrowUp";
            case KeyEvent.KEYCODE_DPAD_DOWN -> "ArrowDown";
            case KeyEvent.KEYCODE_FORWARD_DEL -> "Delete";
            case KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_CTRL_RIGHT -> "Control";
            case KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SHIFT_RIGHT -> "Shift";
            case KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_ALT_RIGHT -> "Alt";
            default -> null;
        };
        // Ctrl + letter is sent as the lowercase letter
        if (key == null && event.isCtrlPressed() && event.getKeyCode() >= KeyEvent.KEYCODE_A && event.getKeyCode() <= KeyEvent.KEYCODE_Z)
            key = String.valueOf((char) ('a' + event.getKeyCode() - KeyEvent.KEYCODE_A));
        // Ctrl with a letter arrives here too; for example, KEYCODE_C minus KEYCODE_A is 2, which
        // gives c. Auto-repeated downs are swallowed, so the host sees one down per physical
        // press.
        if (key != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() > 0) return true;
                pressedKeys.put(event.getKeyCode(), key);
            }
            try { sendMessage(new JSONObject().put("type", "key")
                .put("action", event.getAction() == KeyEvent.ACTION_DOWN ? "down" : "up").put("key", key)); } catch (Exception ignored) {}
            return true;
        }
        // Other keys become text only on their first down, and only without Ctrl or Alt, using the
        // character that the key map yields with the current meta state.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
            && !event.isCtrlPressed() && !event.isAltPressed()) {
            int code = event.getUnicodeChar();
            // getUnicodeChar returns 0 for non-printing keys; that value, the other control codes
            // below 32, and 127 are all left to the framework. For example, Shift with the A key
            // gives 65 and sends the text A.
            if (code >= 32 && code != 127) {
                // Character.toChars turns code points above U+FFFF into a surrogate pair, so the
                // string may hold two chars.
                try { sendMessage(new JSONObject().put("type", "text")
                    .put("value", new String(Character.toChars(code)))); } catch (Exception ignored) {}
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * A null data argument gives a GET; otherwise the JSON is POSTed as a UTF-8 body. With status
     * 400 or above, the body is still parsed and an IllegalStateException carries its error field.
     * For example, 409 with {"error":"busy"} gives the message busy, and 500 with {} gives 500.
     * waitForOffer branches on these messages.
     */
    public final JSONObject signalRequest(String action, JSONObject data, String requestId) throws IOException, JSONException {
        String requestParam = requestId == null ? "" : "&request_id=" + requestId;
        // room is not URL-encoded; startViewing lets only 12 digits through, and requestId is hex.
        HttpURLConnection connection = (HttpURLConnection) new URL(SIGNAL + "?action=" + action + "&room=" + room + "&platform=android&version=" + VERSION + requestParam).openConnection();
        // Timeouts in milliseconds: 10 s to connect and 15 s for each read.
        connection.setConnectTimeout(10000); connection.setReadTimeout(15000);
        if (data != null) {
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (var stream = connection.getOutputStream()) { stream.write(data.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        int code = connection.getResponseCode();
        try {
            // HttpURLConnection exposes error responses only through getErrorStream, so the stream
            // is picked by status code.
            InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096]; int count;
                while ((count = stream.read(buffer)) != -1) bytes.write(buffer, 0, count);
                // A body that is not a JSON object throws JSONException, even for a successful
                // status.
                JSONObject response = new JSONObject(bytes.toString("UTF-8"));
                if (code >= 400) throw new IllegalStateException(response.optString("error", String.valueOf(code)));
                return response;
            } finally { if (stream != null) stream.close(); }
        } finally { connection.disconnect(); }
    }

    /**
     * The field is read once into a local, so the state check and the send use the same channel
     * even if disconnect clears the field meanwhile.
     */
    public final void sendMessage(JSONObject message) {
        DataChannel channel = dataChannel;
        if (channel == null || channel.state() != DataChannel.State.OPEN) return;
        byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
        // Messages over 4096 UTF-8 bytes are dropped without notice; each non-ASCII character
        // counts as 2 to 4 bytes.
        if (data.length > 4096) return;
        // The binary flag is false, so the bytes go out as a text message.
        channel.send(new DataChannel.Buffer(ByteBuffer.wrap(data), false));
    }

    /**
     * x and y become fractions of the view size, clamped to 0..1. For example, x 540 on a
     * 1080-wide view gives 0.5, and x -10 gives 0. A view with no size yet returns early, which
     * avoids dividing by zero.
     */
    public final void sendMouse(String action, float x, float y, View view, int delta) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) return;
        try {
            sendMessage(new JSONObject().put("type", "mouse").put("action", action).put("button", 0).put("delta", delta)
                .put("x", Math.max(0, Math.min(1, x / view.getWidth())))
                .put("y", Math.max(0, Math.min(1, y / view.getHeight()))));
        } catch (Exception ignored) {}
    }

    /**
     * The menu is rebuilt on every call, so the keyboard and help labels reflect the current
     * state. In fullscreen it anchors to menuButton, because viewMenuButton is hidden then.
     */
    public final void showViewMenu() {
        PopupMenu popup = new PopupMenu(this, isFullscreen ? menuButton : viewMenuButton);
        popup.getMenu().add("Tam ekran").setOnMenuItemClickListener(new ViewerMenuListener (this, 0));
        popup.getMenu().add("Doldur / Sığdır").setOnMenuItemClickListener(new ViewerMenuListener (this, 1));
        popup.getMenu().add("Dosya gönder").setOnMenuItemClickListener(new ViewerMenuListener (this, 2));
        popup.getMenu().add("Aktarıma devam").setOnMenuItemClickListener(new ViewerMenuListener (this, 3));
        popup.getMenu().add("Bağlantıyı kes").setOnMenuItemClickListener(new ViewerMenuListener (this, 4));
        popup.getMenu().add(textRow.getVisibility() == View.VISIBLE ? "Klavyeyi kapat" : "Klavyeyi aç").setOnMenuItemClickListener(new ViewerMenuListener (this, 5));
        popup.getMenu().add("Fare kullanımı").setOnMenuItemClickListener(new ViewerMenuListener (this, 6));
        SharedPreferences settings = getSharedPreferences("viewer", MODE_PRIVATE);
        // Reads the mouseHelp flag from the private viewer preferences, defaulting to true. The
        // value is passed to MouseHelpToggleListener along with the matching label.
        boolean helpEnabled = settings.getBoolean("mouseHelp", true);
        popup.getMenu().add(helpEnabled ? "İlk bağlantıda ipucunu kapat" : "İlk bağlantıda ipucunu aç").setOnMenuItemClickListener(new MouseHelpToggleListener (this, helpEnabled));
        popup.show();
    }

    // Polls the signalling server (every 2 s, at most 90 rounds) until the host publishes an offer
    public final void waitForOffer(int session) throws IOException, InterruptedException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            SignatureException, UnrecoverableKeyException, CertificateException, JSONException {
        // The 32-character hex id is reused for request and request_status, so both refer to the
        // same approval. requested limits each call to one accepted request.
        JSONObject offer = null; String requestId = UUID.randomUUID().toString().replace("-", ""); boolean requested = false;
        // The session check runs before every round, and 318 returns quietly once it fails. Each
        // round is two or more HTTP calls plus a 2 s sleep, so 90 rounds take at least 180 s.
        for (int second = 0; second < 90 && sessionId.get() == session; second++) {
            // Presence comes first each round; its online, replace_sessions and nonce fields
            // decide the branches below.
            JSONObject presence = signalRequest("presence", null, null);
            try { offer = signalRequest("offer", null, null); }
            catch (IllegalStateException error) { if ("busy".equals(error.getMessage())) {
                if (!presence.optBoolean("online", false)) throw new IllegalStateException("Karşı cihaz çevrimdışı; eski oturum kaydı temizleniyor");
                if (!presence.optBoolean("replace_sessions", false)) throw new IllegalStateException("Karşı cihazda etkin bir bağlantı var");
                if (!requested) try { nonce = presence.optString("nonce", ""); signalRequest("request", createDeviceAuth().put("request_id", requestId), null); requested = true; }
                catch (IllegalStateException duplicate) { if (!"busy".equals(duplicate.getMessage())) throw duplicate; }
                if (requested && "denied".equals(signalRequest("request_status", null, requestId).optString("state"))) throw new IllegalStateException("Bağlantı reddedildi");
                showStatus("Karşı cihazda bağlantı açık · değiştirme onayı bekleniyor…");
                Thread.sleep(2000);
                continue;
            } else if (!"room_expired".equals(error.getMessage())) throw error; else offer = null; }
            if (offer != null && offer.has("sdp")) break;
            // An offline host is tolerated for rounds 0 to 4; from round 5 on the attempt fails.
            if (!presence.optBoolean("online", false) && second >= 5) throw new IllegalStateException("Karşı cihaz çevrimdışı");
            if (presence.optBoolean("online", false) && !requested) {
                // waiting means the host is busy with another request. Rounds 0 to 9 keep polling
                // and show a status; a later round fails.
                if (offer != null && offer.optBoolean("waiting", false)) {
                    if (second < 10) { showStatus("Karşı cihaz başka bir bağlantı isteğini işliyor…"); Thread.sleep(2000); continue; }
                    throw new IllegalStateException("Karşı cihaz başka bir istekle meşgul");
                }
                // The fresh nonce is signed and the request is posted with device_pub, device_sig
                // and request_id. A busy reply leaves requested false, so the next round tries
                // again.
                nonce = presence.optString("nonce", "");
                try {
                    signalRequest("request", createDeviceAuth().put("request_id", requestId), null); requested = true;
                    showStatus("Karşı cihazın yanıtı bekleniyor…");
                } catch (IllegalStateException error) { if (!"busy".equals(error.getMessage())) throw error; }
            }
            Thread.sleep(2000);
        }
        // A stale session returns without error and without touching the connection fields.
        if (sessionId.get() != session) return;
        if (offer == null || !offer.has("sdp")) throw new IllegalStateException("Bağlantı isteği zaman aşımına uğradı");
        // Replaces the presence nonce with the one in the offer, or an empty string if it is
        // absent.
        nonce = offer.optString("nonce", "");
        // Runs on every attempt, before the factory is built; disconnect disposes the previous
        // factory.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this).createInitializationOptions());
        // Both codecs use the renderer's EGL context; the two true flags enable the optional VP8
        // and H.264 High profile encoders.
        peerConnectionFactory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
            .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext())).createPeerConnectionFactory();
        PeerConnection.RTCConfiguration configuration = IceConfigFetcher.fetchIceServers(room);
        // Both observers receive session, the value this attempt started with.
        PeerConnection connection = peerConnectionFactory.createPeerConnection(configuration, new ViewerPeerObserver (this, session));
        // The field is assigned before the null check, so startViewing's already-connected guard
        // sees the new connection at once.
        peerConnection = connection;
        if (connection == null) throw new IllegalStateException("Bağlantı oluşturulamadı");
        // Applying the offer is asynchronous; OfferSetObserver gets the result together with the
        // connection and session.
        connection.setRemoteDescription(new OfferSetObserver (this, session, connection), new SessionDescription(SessionDescription.Type.OFFER, offer.getString("sdp")));
        showStatus("Bağlantı isteği hazırlanıyor…");
    }

    /**
     * runOnUiThread runs the update at once on the main thread and posts it from any other thread,
     * such as the polling loop.
     */
    public final void showStatus(String message) { runOnUiThread(new ViewerTextUpdater (this, message, 0)); }

    /**
     * Entering requires an ICE state of CONNECTED or COMPLETED; leaving is always allowed. The
     * scaling type and layout are applied before isFullscreen flips, using the scaleFill restored
     * on exit.
     */
    public final void toggleFullscreen() {
        if (!isFullscreen && (peerConnection == null || (peerConnection.iceConnectionState() != PeerConnection.IceConnectionState.CONNECTED
            && peerConnection.iceConnectionState() != PeerConnection.IceConnectionState.COMPLETED))) {
            showStatus("Önce karşı cihaza bağlanın; görüntü gelince tam ekran açılır");
            return;
        }
        if (!isFullscreen) { savedScaleFill = scaleFill; savedKeyboardVisible = textRow.getVisibility() == View.VISIBLE; savedOrientation = getRequestedOrientation(); }
        else { scaleFill = savedScaleFill; }
        videoRenderer.setScalingType(scaleFill ? RendererCommon.ScalingType.SCALE_ASPECT_FILL : RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        updateVideoLayout();
        isFullscreen = !isFullscreen;
        int visibility = isFullscreen ? View.GONE : View.VISIBLE;
        titleText.setVisibility(visibility); deviceCodeInput.setVisibility(visibility); actionRow.setVisibility(visibility);
        fullscreenButton.setVisibility(visibility); viewMenuButton.setVisibility(visibility); statusText.setVisibility(visibility); trialText.setVisibility(visibility); transferStatusText.setVisibility(visibility);
        // On exit the keyboard row returns only if it was visible when fullscreen began.
        textRow.setVisibility(isFullscreen ? View.GONE : savedKeyboardVisible ? View.VISIBLE : View.GONE);
        // Fullscreen removes all padding; otherwise the panel uses 12 on the sides, topPadding on
        // top and 8 at the bottom.
        panel.setPadding(isFullscreen ? 0 : 12, isFullscreen ? 0 : topPadding, isFullscreen ? 0 : 12, isFullscreen ? 0 : 8);
        exitFullscreenButton.setVisibility(isFullscreen ? View.VISIBLE : View.GONE); menuButton.setVisibility(isFullscreen ? View.VISIBLE : View.GONE);
        // Focus on the renderer takes it away from both EditTexts, so dispatchKeyEvent can forward
        // keys.
        if (isFullscreen) videoRenderer.requestFocus();
        // The immersive-sticky flags hide the status and navigation bars, and 0 clears every flag
        // on exit.
        getWindow().getDecorView().setSystemUiVisibility(isFullscreen ?
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
        // Sensor landscape allows either landscape direction; exit restores the orientation saved
        // on entry.
        setRequestedOrientation(isFullscreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : savedOrientation);
        // Queued on the container, so task code 2 runs after this method returns.
        videoContainer.post(new ViewerActionTask (this, 2));
    }

    // In fit mode the renderer is sized to the video's aspect ratio inside the container
    public final void updateVideoLayout() {
        // Returns until the views exist and the container has been measured; width or height 0
        // means no layout has happened yet.
        if (videoContainer == null || videoRenderer == null) return;
        int width = videoContainer.getWidth(), height = videoContainer.getHeight(); if (width <= 0 || height <= 0) return;
        // MATCH_PARENT is used in fill mode and while the video size is unknown.
        int targetWidth = ViewGroup.LayoutParams.MATCH_PARENT, targetHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        if (!scaleFill && videoWidth > 0 && videoHeight > 0) {
            // Longs keep height times videoWidth from overflowing int. For example, a 1080x1920
            // container with a 1920x1080 video gives min(1080, 3413) = 1080 wide and min(1920,
            // 607) = 607 high. A 2340x1080 container gives exactly 1920x1080.
            targetWidth = Math.min(width, Math.max(1, (int) ((long) height * videoWidth / videoHeight)));
            targetHeight = Math.min(height, Math.max(1, (int) ((long) targetWidth * videoHeight / videoWidth)));
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoRenderer.getLayoutParams();
        // Unchanged sizes skip setLayoutParams, so no extra layout pass is requested.
        if (params.width == targetWidth && params.height == targetHeight) return;
        params.width = targetWidth; params.height = targetHeight; params.gravity = Gravity.CENTER; videoRenderer.setLayoutParams(params);
    }

    @Override public final void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Acts only on request code 102 with RESULT_OK and a non-null URI.
        if (request != 102 || result != RESULT_OK || data == null || data.getData() == null) return;
       // Keeps read access to the URI where the provider allows it; a provider that refuses
       // throws, and that failure is ignored.
       try { getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
        fileTransfer.executor.execute(new HostTask (fileTransfer, data.getData(), 0));
    }

    /**
     * Back leaves fullscreen first; only outside fullscreen does it do the default handling.
     */
    @Override public final void onBackPressed() { if (isFullscreen) toggleFullscreen(); else super.onBackPressed(); }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The vertical panel holds every control. In the root FrameLayout, the exit and menu
        // buttons overlay it and stay hidden until fullscreen.
        panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(12,12,12,8); panel.setBackgroundColor(0xFF0B0B0C);
        titleText = new TextView(this); titleText.setText("Ayna Remote · Uzak oturum"); titleText.setTextSize(18); titleText.setTextColor(Color.WHITE);
        panel.addView(titleText);
        deviceCodeInput = new EditText(this); deviceCodeInput.setSingleLine(true);
        deviceCodeInput.setHint("12 haneli cihaz kodu"); deviceCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        deviceCodeInput.setTextColor(Color.WHITE); deviceCodeInput.setHintTextColor(0xFFB8B8BD); panel.addView(deviceCodeInput);
        actionRow = new LinearLayout(this);
        addButton(actionRow, "Bağlan", new ViewerActionTask (this, 3));
        addButton(actionRow, "Kes", new ViewerActionTask (this, 5));
        addButton(actionRow, "Doldur / Sığdır", new ViewerActionTask (this, 6));
        panel.addView(actionRow);
        LinearLayout viewRow = new LinearLayout(this);
        fullscreenButton = new Button(this); fullscreenButton.setText("Tam ekran"); fullscreenButton.setAllCaps(false);
        styleButton(fullscreenButton, true);
        fullscreenButton.setOnClickListener(new ViewerClickListener (this, 3));
        // 44 is scaled by display density; for example, density 2.75 gives 121 px.
        viewRow.addView(fullscreenButton, new LinearLayout.LayoutParams(0, (int) (44 * getResources().getDisplayMetrics().density), 1));
        viewMenuButton = new Button(this); viewMenuButton.setText("Menü · Görünüm / Dosya"); viewMenuButton.setAllCaps(false); styleButton(viewMenuButton, false);
        viewMenuButton.setOnClickListener(new ViewerClickListener (this, 0));
        viewRow.addView(viewMenuButton, new LinearLayout.LayoutParams(0, (int) (44 * getResources().getDisplayMetrics().density), 1));
        panel.addView(viewRow);
        fileRow = new LinearLayout(this);
        addButton(fileRow, "Dosya gönder", new ViewerActionTask (this, 0));
        addButton(fileRow, "Aktarıma devam", new ViewerActionTask (this, 1));
        fileRow.setVisibility(View.GONE); panel.addView(fileRow);
        statusText = new TextView(this); statusText.setText("Bağlantı bekleniyor"); statusText.setTextColor(Color.WHITE); statusText.setTextSize(12); statusText.setPadding(0,5,0,5);
        panel.addView(statusText);
        trialText = new TextView(this); trialText.setTextColor(0xFFFF8A1F); trialText.setTextSize(11); trialText.setText("Ücretsiz kalan: 30:00");
        panel.addView(trialText);
       transferStatusText = new TextView(this); transferStatusText.setText("Dosya aktarımı kapalı"); transferStatusText.setTextColor(0xFFB8B8BD); transferStatusText.setTextSize(11);
       panel.addView(transferStatusText);
        fileTransfer = new FileTransfer(this, "viewer", new ViewerSink (this), new ViewerSink (this));
        // The same EglBase context feeds the renderer here and the codec factories in
        // waitForOffer, so it must exist before any connect.
        eglBase = EglBase.create(); videoRenderer = new SurfaceViewRenderer (this);
        // Focusable in touch mode so that requestFocus in fullscreen can move focus off the text
        // fields.
        videoRenderer.init(eglBase.getEglBaseContext(), null); videoRenderer.setFocusableInTouchMode(true);
        videoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT); videoContainer = new FrameLayout(this);
        videoContainer.setBackgroundColor(0xFF1A1A1C);
        videoContainer.addView(videoRenderer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoContainer.addOnLayoutChangeListener(new VideoLayoutListener (this));
        // Height 0 with weight 1 lets the video take the space left by the other rows.
        panel.addView(videoContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        videoRenderer.setOnTouchListener(new ViewerTouchListener (this));
        textRow = new LinearLayout(this);
        chatInput = new EditText(this); chatInput.setSingleLine(true); chatInput.setHint("Türkçe metin gönder");
        chatInput.setTextColor(Color.WHITE); chatInput.setHintTextColor(0xFFB8B8BD);
        textRow.addView(chatInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addButton(textRow, "Gönder", new ViewerActionTask (this, 4));
        panel.addView(textRow); textRow.setVisibility(View.GONE);
        FrameLayout root = new FrameLayout(this);
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        exitFullscreenButton = new Button(this); exitFullscreenButton.setText("Tam ekrandan çık"); styleButton(exitFullscreenButton, false);
        exitFullscreenButton.setAllCaps(false); exitFullscreenButton.setOnClickListener(new ViewerClickListener (this, 1));
        FrameLayout.LayoutParams exitParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        root.addView(exitFullscreenButton, exitParams); exitFullscreenButton.setVisibility(View.GONE);
        menuButton = new Button(this); menuButton.setText("Menü"); styleButton(menuButton, false); menuButton.setAllCaps(false);
        menuButton.setOnClickListener(new ViewerClickListener (this, 2));
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        root.addView(menuButton, menuParams); menuButton.setVisibility(View.GONE);
        setContentView(root);
        root.setOnApplyWindowInsetsListener(new ViewerInsetsPaddingListener (this));
        String initialRoom = getIntent().getStringExtra("room");
        // The code is prefilled only when it is exactly 12 digits. With the connect extra, the
        // task posted is the same code 3 that the Bağlan button runs, and it runs after onCreate
        // returns.
        if (initialRoom != null && initialRoom.matches("[0-9]{12}")) {
            deviceCodeInput.setText(initialRoom);
            if (getIntent().getBooleanExtra("connect", false)) panel.post(new ViewerActionTask (this, 3));
        }
        // statusPoller first runs one second after creation.
        startTime = SystemClock.elapsedRealtime(); mainHandler.postDelayed(statusPoller, 1000);
    }

    @Override public final void onDestroy() {
        // The poller is removed before teardown so it does not run against released objects.
        mainHandler.removeCallbacks(statusPoller); disconnect(); 
        // Closes any open output stream and clears the transfer fields; shutdownNow interrupts a
        // running transfer task.
        if (fileTransfer != null) { try { if (fileTransfer.outputStream != null) fileTransfer.outputStream.close(); } catch (Exception ignored) {} fileTransfer.outputStream = null; fileTransfer.incomingOffer = null; fileTransfer.channel = null; fileTransfer.executor.shutdownNow(); }
        // shutdownNow interrupts the worker, so a sleep in waitForOffer throws
        // InterruptedException. The renderer is released before the EglBase whose context it uses.
        workerExecutor.shutdownNow(); videoRenderer.release(); eglBase.release(); super.onDestroy();
    }

    /**
     * trim removes only outer whitespace, so 1234 5678 9012 fails the digit check. A live
     * peerConnection blocks a second attempt until disconnect clears it. The incremented sessionId
     * goes to ViewerConnectTask so that later work can tell whether it is stale.
     */
    public static void startViewing(ViewerActivity activity) {
        String deviceCode = activity.deviceCodeInput.getText().toString().trim();
        if (!deviceCode.matches("[0-9]{12}")) { activity.showStatus("12 haneli cihaz kodunu girin"); return; }
        if (activity.peerConnection != null) { activity.showStatus("Önce bağlantıyı kesin"); return; }
        activity.room = deviceCode; activity.disconnecting = false;
        activity.connectionRecorded = false;
        int session = activity.sessionId.incrementAndGet();
        activity.showStatus("Lisans veya ücretsiz süre denetleniyor…"); activity.workerExecutor.execute(new ViewerConnectTask (activity, session, 0));
    }

    /**
     * Primary buttons are orange with dark text; secondary ones are dark grey with a 1 px border
     * and white text. Radius and padding are raw pixels, and zero minimums let each button shrink
     * to fit its label.
     */
    public static void styleButton(Button button, boolean primary) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(primary ? 0xFFFF8A1F : 0xFF29292C); drawable.setCornerRadius(12);
        if (!primary) drawable.setStroke(1, 0xFF3B3B3E);
        button.setBackground(drawable); button.setTextColor(primary ? 0xFF101010 : Color.WHITE);
        button.setTextSize(12); button.setMinWidth(0); button.setMinHeight(0); button.setPadding(10,8,10,8);
    }
}
