/*
 * Builds the whole main screen in code and then keeps it in step with the host service through the
 * shared "status" preferences. The service writes "state", "fileOffer", "fileState" and
 * "trustAvailable"; this activity reads them once a second in refreshStatus and writes back
 * "decision" and "fileDecision". Helper tasks and listeners get this activity plus an integer
 * selector and work on its public fields. Sharing starts in checkLicense, continues on a
 * background task, and ends in onActivityResult request 101, which starts HostService with the
 * room code and owner token. onResume starts one background polling task, and onPause clears the
 * polling flag and closes any open dialog.
 */
package com.quaderix.aynaremote;

import app.remote.HostTask;
import app.remote.MainActionTask;
import app.remote.InsetsPaddingListener;
import app.remote.MainClickListener;
import app.remote.WebRtcDispatchTask;
import app.remote.EglReleaseTask;
import app.remote.ActionClickListener;
import app.remote.FileTransfer;
import app.remote.PermissionDialogListener;
import app.remote.CancelDialogListener;
import app.remote.DevicePopupMenuListener;
import app.remote.DeviceEntry;
import app.remote.MainMenuListener;
import app.remote.DeviceStore;
import app.remote.HostMenuListener;
import app.remote.DeviceDialogListener;
import app.remote.DeviceNameDialogListener;
import app.remote.LicenseClient;
import app.remote.MainButtonListener;
import app.remote.InvertedDevicePredicate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public so the helper tasks and listeners built with this activity can read and change
 * them; volatile ones are also touched from background threads.
 */
public class MainActivity extends Activity {
    /**
     * Static, so it is made once per process, not per activity: a random UUID with hyphens
     * removed, giving 32 hex characters.
     */
    public static final String instanceId = UUID.randomUUID().toString().replace("-", "");
    /**
     * A 12-digit code kept in the "device" preferences under "code"; it is reused across launches
     * and sent as the room parameter to the signaling endpoint.
     */
    public String roomCode;
    /**
     * 43 URL-safe Base64 characters made from 32 random bytes, kept in the "device" preferences
     * under "owner" and passed to HostService.
     */
    public String ownerToken;
    public TextView statusText;
    public EditText codeInput;
    public EditText licenseInput;
    public EditText durationInput;
    /**
     * Set elsewhere while sharing waits to start; answerConnectionRequest uses it to choose
     * between starting sharing and sending its decision to the running service.
     */
    public volatile boolean awaitingConnection;
    public volatile boolean capturePending;
    public LinearLayout adminPanel;
    public LinearLayout incomingPanel;
    /**
     * True only between onResume and onPause; refreshStatus shows the request dialog only while
     * this is true.
     */
    public boolean resumed;
    public LinearLayout devicesLayout;
    /**
     * Guards against queuing a second polling task on the single-thread executor; onPause sets it
     * back to false.
     */
    public volatile boolean polling;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so posted status ticks may touch views.
     */
    public final Handler uiHandler = new Handler();
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * The incoming-request dialog currently on screen, or null; refreshStatus never shows a second
     * one while this is set.
     */
    public AlertDialog pendingDialog;
    /**
     * Set once the user answers a request so the dialog is not shown again; refreshStatus clears
     * it once the state no longer has the request prefix.
     */
    public boolean decisionPending;
    /**
     * Time in elapsedRealtime milliseconds of the last update check; it starts at 0, so the first
     * tick that finds 60 seconds of uptime runs a check.
     */
    public long lastUpdateCheck;
    public boolean trialSession;
    public ScrollView scrollView;

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        roomCode = getSharedPreferences("device", MODE_PRIVATE).getString("code", null);
        ownerToken = getSharedPreferences("device", MODE_PRIVATE).getString("owner", null);
        // A missing or malformed code is replaced, so every later step can count on exactly 12
        // digits.
        if(roomCode == null || !roomCode.matches("[0-9]{12}")) {
            // floorMod keeps the remainder in 0 to 999,999,999,999 even for a negative long, and
            // %012d pads it, so a remainder of 42 becomes "000000000042".
            roomCode = String.format(Locale.ROOT, "%012d", Math.floorMod(new SecureRandom().nextLong(), 1_000_000_000_000L));
            getSharedPreferences("device", MODE_PRIVATE).edit().putString("code", roomCode).apply();
        }
        // 32 bytes in Base64 without padding take ceil(256/6) = 43 characters from the URL-safe
        // alphabet, so a freshly made token always passes this check on the next launch.
        if(ownerToken == null || !ownerToken.matches("[A-Za-z0-9_-]{43}")) {
            byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes);
            ownerToken = Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            getSharedPreferences("device", MODE_PRIVATE).edit().putString("owner", ownerToken).apply();
        }
        trialSession = getSharedPreferences("status", MODE_PRIVATE).getBoolean("trialSession", false);
        // With no service running, a room or state left from an earlier session is stale and would
        // make refreshStatus show an old status or request.
        if(!HostService.running) getSharedPreferences("status", MODE_PRIVATE).edit().remove("room").remove("state").apply();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(18, 14, 18, 16);
        root.setBackgroundColor(0xFF0B0B0C);
        TextView title = new TextView(this); title.setText("Ayna Remote");
        title.setTextSize(24); title.setTextColor(Color.WHITE); title.setTypeface(null, Typeface.BOLD);
        root.addView(title);
        TextView subtitle = new TextView(this); subtitle.setText("Her yerden, yan\u0131n\u0131zda.");
        subtitle.setTextSize(12); subtitle.setTextColor(0xFFB8B8BD); subtitle.setPadding(0, 0, 0, 9);
        root.addView(subtitle);
        statusText = new TextView(this);
        statusText.setText("\u25CF  Ba\u011flanmaya haz\u0131r"); statusText.setTextSize(12); statusText.setTextColor(0xFFFF8A1F); statusText.setPadding(0, 0, 0, 7);
        root.addView(statusText);
        LinearLayout codeCard = addCard(root);
        codeCard.addView(makeLabel("BU C\u0130HAZIN KODU", 10, 0xFFB8B8BD));
        // Puts a space after each group of four digits that is followed by another digit, so
        // "123456789012" shows as "1234 5678 9012".
        TextView roomText = makeLabel(roomCode.replaceAll("(\\d{4})(?=\\d)", "$1 "), 21, Color.WHITE); roomText.setTypeface(null, Typeface.BOLD); codeCard.addView(roomText);
        // The limit is stored in milliseconds with a default of 30 minutes; integer division gives
        // whole minutes, for example 1,800,000 / 60,000 = 30.
        long demoMinutes = getSharedPreferences("license", MODE_PRIVATE).getLong("demo_limit_ms", 30L * 60_000L) / 60_000L;
        codeCard.addView(makeLabel("\u00DCcretsiz ba\u011flant\u0131: " + demoMinutes + " dakika", 11, 0xFFFF8A1F));
        addButton(codeCard, "Kodu kopyala", new MainActionTask(this, 0));

        LinearLayout accessCard = addCard(root);
        accessCard.addView(makeLabel("Uzak cihaza ba\u011flan", 17, Color.WHITE));
        accessCard.addView(makeLabel("Kar\u015f\u0131 taraf\u0131n 12 haneli kodunu girin.", 11, 0xFFB8B8BD));
        codeInput = new EditText(this); codeInput.setSingleLine(true); codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setHint("000 000 000 000"); codeInput.setTextColor(Color.WHITE); codeInput.setHintTextColor(0xFFB8B8BD); accessCard.addView(codeInput);
        // The lambda reads the input when the button is clicked, not when the button is built.
        addButton(accessCard, "Ba\u011flan", () -> connectToRoom(codeInput.getText().toString()));
        addButton(accessCard, "Cihazlar\u0131ma kaydet", new MainActionTask(this, 15));
        LinearLayout shareCard = addCard(root);
        shareCard.addView(makeLabel("Ekran\u0131m\u0131 payla\u015f", 17, Color.WHITE));
        shareCard.addView(makeLabel("Bu cihaz\u0131n ekran\u0131n\u0131 kar\u015f\u0131 tarafa a\u00e7\u0131n.", 11, 0xFFB8B8BD));
        addButton(shareCard, "Payla\u015f\u0131m\u0131 ba\u015flat", this::checkLicense);

        root.addView(makeLabel("KAYITLI VE SON BA\u011eLANILANLAR", 11, 0xFFFF8A1F));
        devicesLayout = new LinearLayout(this); devicesLayout.setOrientation(LinearLayout.VERTICAL); root.addView(devicesLayout); refreshDeviceList();
        root.addView(makeLabel("HIZLI ER\u0130\u015e\u0130M", 11, 0xFFFF8A1F));
        LinearLayout quickAccess = new LinearLayout(this); quickAccess.setOrientation(LinearLayout.HORIZONTAL); root.addView(quickAccess);
        addFilterButton(quickAccess, "\u25F7\nSon ba\u011flant\u0131lar", 0); addFilterButton(quickAccess, "\u2606\nFavoriler", 1); addFilterButton(quickAccess, "\u2667\nKi\u015filer", 2);
        LinearLayout privacy = addCard(root);
        privacy.addView(makeLabel("G\u00fcvenli ve \u00f6zel", 15, Color.WHITE));
        privacy.addView(makeLabel("Ba\u011flant\u0131 her seferinde kar\u015f\u0131 cihazda onaylan\u0131r.", 11, 0xFFB8B8BD));
        privacy.setOnClickListener(new ActionClickListener(this, 3));
        TextView updateBanner = new TextView(this); updateBanner.setTextColor(0xFFFF8A1F); updateBanner.setTextSize(12);
        updateBanner.setText(getSharedPreferences("license", MODE_PRIVATE).getString("update_android", "")); root.addView(updateBanner);
        Button support = new Button(this); support.setText("Bana bir kahve al \u2615"); support.setAllCaps(false); support.setVisibility(View.GONE); root.addView(support);
        // Runs on its own thread with the banner and the hidden support button, so the task can
        // fill or reveal them later.
        new Thread(new WebRtcDispatchTask(this, updateBanner, support, 1), "ayna-public-settings").start();
        Button advancedToggle = new Button(this); advancedToggle.setText("Ayarlar \u00b7 Dosya / \u0130zin / Lisans");
        advancedToggle.setAllCaps(false); GradientDrawable advancedToggleBg = new GradientDrawable(); advancedToggleBg.setColor(0xFF29292C); advancedToggleBg.setCornerRadius(12); advancedToggleBg.setStroke(1, 0xFF3B3B3E); advancedToggle.setBackground(advancedToggleBg); advancedToggle.setTextColor(Color.WHITE);
        advancedToggle.setTextSize(12); root.addView(advancedToggle);
        // Stays hidden until advancedToggle's listener shows it; the license field, file buttons
        // and duration field below all live inside it.
        adminPanel = new LinearLayout(this); adminPanel.setOrientation(LinearLayout.VERTICAL); adminPanel.setVisibility(View.GONE);
        advancedToggle.setOnClickListener(new MainClickListener(this, advancedToggle, 0));
        licenseInput = new EditText(this); licenseInput.setSingleLine(true); licenseInput.setHint("Lisans anahtar\u0131 \u00b7 AR-\u2026");
        licenseInput.setTextColor(Color.WHITE); licenseInput.setHintTextColor(0xFFB8B8BD); adminPanel.addView(licenseInput);
        addButton(adminPanel, "Lisans\u0131 etkinle\u015ftir", new MainActionTask(this, 17));
        addButton(adminPanel, "Dosya g\u00f6nder", new MainActionTask(this, 18));
        addButton(adminPanel, "Dosya aktar\u0131m\u0131na devam", new EglReleaseTask(0));
        addButton(adminPanel, "Gelen dosyay\u0131 kabul et", () -> answerFileOffer(true));
        addButton(adminPanel, "Gelen dosyay\u0131 reddet", () -> answerFileOffer(false));
        addButton(adminPanel, "Dokunma iznini a\u00e7", new MainActionTask(this, 3));
        incomingPanel = new LinearLayout(this);
        incomingPanel.setOrientation(LinearLayout.VERTICAL);
        incomingPanel.setVisibility(View.GONE);
        addButton(incomingPanel, "Gelen ba\u011flant\u0131ya izin ver", () -> answerConnectionRequest("allow"));
        addButton(incomingPanel, "7 g\u00fcn izin ver", () -> answerConnectionRequest("allow:7"));
        addButton(incomingPanel, "30 g\u00fcn izin ver", () -> answerConnectionRequest("allow:30"));
        durationInput = new EditText(this); durationInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        durationInput.setSingleLine(true); durationInput.setHint("\u00d6zel s\u00fcre (1-365 g\u00fcn)"); durationInput.setTextColor(Color.WHITE); durationInput.setHintTextColor(0xFFB8B8BD); adminPanel.addView(durationInput);
        addButton(adminPanel, "Belirlenen s\u00fcre boyunca izin ver", new MainActionTask(this, 7));
        addButton(incomingPanel, "Gelen ba\u011flant\u0131y\u0131 reddet", () -> answerConnectionRequest("deny"));
        addButton(adminPanel, "Payla\u015f\u0131m\u0131 durdur", new MainActionTask(this, 9));
        root.addView(adminPanel);

        scrollView = new ScrollView(this); scrollView.setBackgroundColor(0xFF0B0B0C); scrollView.addView(root);
        LinearLayout mainRoot = new LinearLayout(this);
        mainRoot.setOrientation(LinearLayout.VERTICAL); mainRoot.setBackgroundColor(0xFF0B0B0C);
        // A height of 0 with weight 1 lets the scroll view take all the space left above the
        // bottom bar.
        mainRoot.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bottomNav = new LinearLayout(this); bottomNav.setBackgroundColor(0xFF1A1A1C); mainRoot.addView(bottomNav);
        addTabButton(bottomNav, "Ana Sayfa", new MainActionTask(this, 10));
        addTabButton(bottomNav, "Ba\u011flant\u0131lar", () -> showDeviceList(0));
        addTabButton(bottomNav, "Ayarlar", new HostTask(this, advancedToggle, 4));
        // 28 density-independent pixels turned into pixels, for example 56 on a density of 2.0;
        // the insets listener gets the same base value.
        int bottomPadding = (int) (getResources().getDisplayMetrics().density * 28);
        mainRoot.setPadding(0, 0, 0, bottomPadding);
        setContentView(mainRoot);
        mainRoot.setOnApplyWindowInsetsListener(new InsetsPaddingListener(mainRoot, bottomPadding));
        // Starts the status loop; refreshStatus posts itself again on every run, so one post here
        // is enough.
        uiHandler.postDelayed(() -> refreshStatus(this), 1000);
        new Thread(new MainActionTask(this, 14), "ayna-update").start();
    }
    // Runs once a second: shows the incoming request dialog and the current status text
    public static void refreshStatus(MainActivity activity) {
        long now = SystemClock.elapsedRealtime();
        // Starts an update check on a new thread at most once every 60 seconds of elapsed time.
        if(now - activity.lastUpdateCheck >= 60_000L) { activity.lastUpdateCheck = now; new Thread(new MainActionTask(activity, 19), "ayna-update").start(); }
        // Once the service reports running, the capture request has been handled.
        if(HostService.running) activity.capturePending = false;
        String state = activity.getSharedPreferences("status", MODE_PRIVATE).getString("state", "");
        // Shows the dialog only when a request is pending, the activity is in front, no dialog is
        // open, and the user has not answered yet.
        if(state.startsWith("Ba\u011flant\u0131 iste\u011fi") && activity.resumed && activity.pendingDialog == null && !activity.decisionPending) {
            // Timed trust choices are offered only when the service runs and has flagged trust as
            // available; the listener gets the same flag so it can map the item index to the right
            // answer.
            boolean trustOnly = HostService.running
                && activity.getSharedPreferences("status", MODE_PRIVATE).getBoolean("trustAvailable", false);
            String[] choices = trustOnly
                ? new String[]{"Bu ba\u011flant\u0131ya izin ver", "7 g\u00fcn izin ver", "30 g\u00fcn izin ver", "Reddet"}
                : new String[]{"Bu ba\u011flant\u0131ya izin ver", "Reddet"};
            activity.pendingDialog = new AlertDialog.Builder(activity).setTitle("Gelen ba\u011flant\u0131 iste\u011fi \u00b7 ekran ve kontrol")
                .setItems(choices, new PermissionDialogListener(activity, trustOnly))
                .setOnCancelListener(new CancelDialogListener(activity, 0)).show();
        } else if(!state.startsWith("Ba\u011flant\u0131 iste\u011fi") && activity.pendingDialog != null) {
            activity.pendingDialog.dismiss(); activity.pendingDialog = null;
        }
        // Clearing this here lets the next request show its dialog again.
        if(!state.startsWith("Ba\u011flant\u0131 iste\u011fi")) activity.decisionPending = false;
        String fileState = activity.getSharedPreferences("status", MODE_PRIVATE).getString("fileState", "");
        String fileOffer = activity.getSharedPreferences("status", MODE_PRIVATE).getString("fileOffer", "");
        // An empty state leaves the current text in place, such as the text set by
        // onActivityResult.
        if(activity.roomCode != null && !state.isEmpty()) {
            activity.statusText.setText(state
                + (fileOffer.isEmpty() ? "" : "\nGelen dosya: " + fileOffer)
                + (fileState.isEmpty() || fileState.startsWith("Dosya ba\u011flant\u0131s\u0131 kesildi") ? "" : "\n" + fileState)
                + (!activity.trialSession ? "" : "\n\u00dccretsiz kalan: " + String.format(Locale.ROOT, "%02d:%02d", LicenseClient.remainingDemoMs(activity) / 60_000L, (LicenseClient.remainingDemoMs(activity) / 1000L) % 60L)));
        }
        // Posts itself again in every case, so the tick keeps running while paused; the resumed
        // check above keeps dialogs off the screen then. onDestroy removes it.
        activity.uiHandler.postDelayed(() -> refreshStatus(activity), 1000);
    }
    @Override public final void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request 101 is the screen capture permission; only an OK result with data can start the
        // host service.
        if(request == 101 && result == RESULT_OK && data != null) {
            Intent service = new Intent(this, HostService.class);
            // The room and trial flag go to "status" before the service starts, so a restarted
            // activity sees a running session.
            getSharedPreferences("status", MODE_PRIVATE).edit().putString("room", roomCode).putBoolean("trialSession", trialSession).apply();
            // The result code and data are passed on unchanged so the service can use the granted
            // capture.
            service.putExtra("resultCode", result); service.putExtra("resultData", data);
            service.putExtra("room", roomCode);
            service.putExtra("ownerToken", ownerToken);
            service.putExtra("trialSession", trialSession);
            startForegroundService(service);
            awaitingConnection = false;
            statusText.setText("Ba\u011flant\u0131 haz\u0131rlan\u0131yor\u2026\nDavet kodu: " + roomCode + "\nhttps://app-host.example/aynaremote/#room=" + roomCode);
        } else if(request == 101) {
            capturePending = false; statusText.setText("Ekran payla\u015f\u0131m\u0131 izni verilmedi.");
            new Thread(new MainActionTask(this, 24)).start();
        } else if(request == 102 && result == RESULT_OK && data != null && data.getData() != null && HostService.fileTransfer != null) {
            // Asks for persistent read access to the picked file; a provider that does not offer
            // it throws, and that failure is ignored because the grant from the pick is still
            // used.
            try { getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch(Exception ignored) {}
            FileTransfer transfer = HostService.fileTransfer;
            Uri uri = data.getData();
            // The transfer's own executor reads and sends the file, keeping I/O off the main
            // thread.
            transfer.executor.execute(new HostTask(transfer, uri, 0));
        }
    }
    @Override public final void onResume() {
        super.onResume();
        resumed = true;
        // Reloads the list because devices may have been saved or changed while another screen was
        // open.
        refreshDeviceList();
        // Starts one polling task per resume; the flag stops a second task being queued behind the
        // first.
        if(!polling) { polling = true; backgroundExecutor.execute(new MainActionTask(this, 23)); }
    }
    @Override public final void onPause() {
        resumed = false;
        // Dismissing before pause keeps no dialog attached to a hidden window; refreshStatus opens
        // it again after resume if the request is still pending.
        if(pendingDialog != null) { pendingDialog.dismiss(); pendingDialog = null; }
        polling = false;
        super.onPause();
    }
    @Override public final void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        backgroundExecutor.shutdown();
        super.onDestroy();
    }
    public final TextView makeLabel(String text, int size, int color) { TextView view = new TextView(this); view.setText(text); view.setTextSize(size); view.setTextColor(color); view.setPadding(0, 0, 0, 6); return view; }
    public final void addTabButton(LinearLayout parent, String text, Runnable action) {
        // Only the tab with exactly this label is drawn in the accent color.
        TextView view = makeLabel(text, 11, text.equals("Ana Sayfa") ? 0xFFFF8A1F : Color.WHITE); view.setGravity(Gravity.CENTER); view.setPadding(8, 12, 8, 8);
        parent.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); view.setOnClickListener(v -> action.run());
    }
    public final void addFilterButton(LinearLayout parent, String text, int filter) {
        TextView view = makeLabel(text, 11, Color.WHITE); view.setGravity(Gravity.CENTER); view.setPadding(6, 14, 6, 14);
        GradientDrawable background = new GradientDrawable(); background.setColor(0xFF1A1A1C); background.setCornerRadius(12); background.setStroke(1, 0xFF3B3B3E);
        // Zero width with weight 1 splits the row evenly among the filter buttons.
        view.setBackground(background); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); params.setMargins(0, 0, 6, 12);
        // Filter 0 lists all devices, 1 favorites and 2 saved devices, as showDeviceList reads it.
        parent.addView(view, params); view.setOnClickListener(new MainButtonListener(this, filter));
    }
    public final LinearLayout addCard(LinearLayout parent) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(16, 13, 16, 7);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(0xFF1A1A1C); bg.setCornerRadius(14); bg.setStroke(1, 0xFF3B3B3E); card.setBackground(bg);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); param.bottomMargin = 12; parent.addView(card, param); return card;
    }
    public final void addButton(LinearLayout parent, String text, Runnable action) {
        // Primary style is chosen by comparing the label text, so renaming one of these labels
        // also changes its look.
        Button view = new Button(this); view.setText(text); view.setAllCaps(false); boolean primary = text.equals("Ba\u011flan") || text.equals("Payla\u015f\u0131m\u0131 ba\u015flat") || text.equals("Gelen ba\u011flant\u0131ya izin ver");
        GradientDrawable bg = new GradientDrawable(); bg.setColor(primary ? 0xFFFF8A1F : 0xFF29292C); bg.setCornerRadius(12);
        if(!primary) bg.setStroke(1, 0xFF3B3B3E);
        view.setBackground(bg); view.setTextColor(primary ? 0xFF101010 : Color.WHITE); view.setTextSize(13); view.setTypeface(null, Typeface.BOLD);
        // The button height is 42 density-independent pixels turned into pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (getResources().getDisplayMetrics().density * 42)); params.bottomMargin = 7;
        parent.addView(view, params); view.setOnClickListener(v -> action.run());
    }
    public final void connectToRoom(String value) {
        // Whitespace is removed first, so a code typed as "1234 5678 9012" is accepted.
        String room = value.replaceAll("\\s", "");
        if(!room.matches("[0-9]{12}")) { Toast.makeText(this, "12 haneli cihaz kodunu girin", Toast.LENGTH_SHORT).show(); return; }
        // The viewer screen does the connecting; this only checks the code and passes it on with
        // the connect flag.
        startActivity(new Intent(this, ViewerActivity.class).putExtra("room", room).putExtra("connect", true));
    }
    public final void refreshDeviceList() {
        // Returns if the list container has not been built yet.
        if(devicesLayout == null) return;
        devicesLayout.removeAllViews();
        ArrayList<DeviceEntry> devices = DeviceStore.loadDevices(this);
        if(devices.isEmpty()) { devicesLayout.addView(makeLabel("Hen\u00fcz ba\u011flant\u0131 yok. Ba\u011fland\u0131ktan sonra burada g\u00f6r\u00fcn\u00fcr.", 11, 0xFFB8B8BD)); return; }
        for(DeviceEntry device : devices) {
            LinearLayout item = addCard(devicesLayout);
            // Favorite takes the star mark before saved, and any other device gets the recent
            // mark; the name and code are both shown when a name exists.
            item.addView(makeLabel((device.favorite ? "\u2605  " : device.saved ? "\u2667  " : "\u25F7  ")
                + (device.name.isEmpty() ? device.code : device.name + " \u00b7 " + device.code), 14, Color.WHITE));
            item.setOnClickListener(new MainClickListener(this, device, 1));
            Button options = new Button(this);
            options.setText("Cihaz se\u00e7enekleri");
            options.setAllCaps(false); options.setTextSize(11); options.setTextColor(0xFFFF8A1F);
            options.setBackgroundColor(Color.TRANSPARENT); options.setPadding(0, 0, 0, 0);
            item.addView(options, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (getResources().getDisplayMetrics().density * 34)));
            // Each device gets its own listener holding that entry, so the menu acts on the right
            // device.
            options.setOnClickListener(new DevicePopupMenuListener(this, options, device));
        }
    }
    public final void showSaveDeviceDialog(DeviceEntry source) {
        // Starts with the device's current name so saving it again edits the name instead of
        // clearing it.
        EditText name = new EditText(this); name.setSingleLine(true); name.setText(source.name); name.setHint("Cihaz ad\u0131");
        new AlertDialog.Builder(this).setTitle("Cihaz\u0131 kaydet \u00b7 " + source.code).setView(name)
            .setPositiveButton("Kaydet", new DeviceNameDialogListener(this, source, name))
            .setNegativeButton("Vazge\u00e7", null).show();
    }
    public final void showDeviceList(int mode) {
        ArrayList<DeviceEntry> devices = DeviceStore.loadDevices(this);
        // Works on the freshly loaded list, so removing entries here leaves the stored devices
        // unchanged.
        if(mode == 1) devices.removeIf(new InvertedDevicePredicate(0));
        if(mode == 2) devices.removeIf(new InvertedDevicePredicate(1));
        String title = mode == 1 ? "Favoriler" : mode == 2 ? "Ki\u015filer \u00b7 kay\u0131tl\u0131 cihazlar" : "Son ba\u011flant\u0131lar";
        if(devices.isEmpty()) {
            new AlertDialog.Builder(this).setTitle(title).setMessage("Hen\u00fcz cihaz yok. Bir cihaza ba\u011flan\u0131n veya kodunu kaydedin.").setPositiveButton("Tamam", null).show();
            return;
        }
        String[] labels = new String[devices.size()];
        // Labels are built in list order, so a chosen index in the listener points at the same
        // entry in devices.
        for(int i = 0; i < devices.size(); i++) labels[i] = devices.get(i).name.isEmpty() ? devices.get(i).code : devices.get(i).name + " \u00b7 " + devices.get(i).code;
        new AlertDialog.Builder(this).setTitle(title).setItems(labels, new DeviceDialogListener(this, devices)).setNegativeButton("Kapat", null).show();
    }
    public final void showMoreMenu(Button button) {
        PopupMenu menu = new PopupMenu(this, button);
        menu.getMenu().add("Dosya g\u00f6nder").setOnMenuItemClickListener(new MainMenuListener(this, 0));
        menu.getMenu().add("Aktar\u0131ma devam").setOnMenuItemClickListener(new HostMenuListener());
        menu.getMenu().add("Dokunma iznini a\u00e7").setOnMenuItemClickListener(new MainMenuListener(this, 1));
        menu.getMenu().add("Lisans ve s\u00fcreli izinler").setOnMenuItemClickListener(new MainMenuListener(this, 2));
        menu.getMenu().add("Ek se\u00e7enekleri gizle").setOnMenuItemClickListener(new MainMenuListener(this, 3));
        menu.getMenu().add("Payla\u015f\u0131m\u0131 durdur").setOnMenuItemClickListener(new MainMenuListener(this, 4));
        menu.getMenu().add("G\u00fcncellemeler").setOnMenuItemClickListener(new MainMenuListener(this, 5));
        menu.getMenu().add("Hakk\u0131nda").setOnMenuItemClickListener(new MainMenuListener(this, 6));
        menu.show();
    }
    public final void openFilePicker() {
        // Picking a file needs a live transfer from an active share; without one the user is told
        // to share first.
        if(HostService.fileTransfer == null) { Toast.makeText(this, "\u00d6nce ekran\u0131 payla\u015f\u0131n", Toast.LENGTH_SHORT).show(); return; }
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT); picker.setType("*/*"); picker.addCategory(Intent.CATEGORY_OPENABLE);
        // The grant flags ask for read access that onActivityResult can make persistent.
        picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(picker, 102);
    }
    public final void answerFileOffer(boolean accepted) {
        if(getSharedPreferences("status", MODE_PRIVATE).getString("fileOffer", "").isEmpty()) { Toast.makeText(this, "Bekleyen dosya yok", Toast.LENGTH_SHORT).show(); return; }
        // Only writes the answer into "status" under "fileDecision"; whatever watches that key
        // acts on it.
        getSharedPreferences("status", MODE_PRIVATE).edit().putString("fileDecision", accepted ? "allow" : "deny").apply();
    }
    // Calls the signaling endpoint; the body, when given, is sent as a JSON POST
    public final JSONObject postSignal(String action, JSONObject body) throws IOException, JSONException { return postSignal(roomCode, action, body); }
    // HostService calls this too, for the room it shares
    public static JSONObject postSignal(String roomCode, String action, JSONObject body) throws IOException, JSONException {
        // The action and room are joined into the query unencoded; the room is always 12 digits.
        try { return LicenseClient.request("signal.php?action=" + action + "&room=" + roomCode, body); }
        catch(IllegalStateException error) {
            // Replaces one known reason with a readable message before throwing.
            String reason = error.getMessage();
            if("device_already_open".equals(reason)) reason = "Bu cihaz kodu ba\u015fka bir Ayna Remote penceresinde a\u00e7\u0131k";
            throw new IllegalStateException(action + ": " + reason);
        }
    }
    public final void checkLicense() {
        // A second share is refused while the service runs.
        if(HostService.running) { Toast.makeText(this, "\u00d6nce mevcut payla\u015f\u0131m\u0131 durdurun", Toast.LENGTH_SHORT).show(); return; }
        statusText.setText("Lisans veya \u00fccretsiz s\u00fcre denetleniyor\u2026");
        // The license or free-time check runs on its own thread and leads on to the capture
        // request.
        new Thread(new MainActionTask(this, 21)).start();
    }

    public final void answerConnectionRequest(String decision) {
        // Without a pending request the answer is refused, so a stale button tap writes no
        // decision.
        if(!getSharedPreferences("status", MODE_PRIVATE).getString("state", "").startsWith("Ba\u011flant\u0131 iste\u011fi")) {
            Toast.makeText(this, "Bekleyen ba\u011flant\u0131 iste\u011fi yok", Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before branching so refreshStatus will not reopen the dialog while the answer is
        // handled.
        decisionPending = true;
        // When sharing has not started yet, there is no service to read a decision: allowing
        // starts sharing through checkLicense, and refusing runs task 20.
        if(awaitingConnection && !HostService.running) {
            awaitingConnection = false;
            // Clearing the state ends the request at once, so the next status tick closes any open
            // dialog.
            getSharedPreferences("status", MODE_PRIVATE).edit().remove("state").apply();
            if(decision.startsWith("allow")) { checkLicense(); return; }
            new Thread(new MainActionTask(this, 20)).start();
            return;
        }
        // Timed answers such as "allow:7" are refused unless the service has flagged trust as
        // available.
        if(decision.startsWith("allow:") && !getSharedPreferences("status", MODE_PRIVATE).getBoolean("trustAvailable", false)) {
            Toast.makeText(this, "S\u00fcreli izin i\u00e7in yerel Ayna Remote uygulamas\u0131ndan ba\u011flan\u0131n", Toast.LENGTH_LONG).show(); return; }
        // The decision is left in "status" for the running service to pick up.
        getSharedPreferences("status", MODE_PRIVATE).edit().putString("decision", decision).apply();
        statusText.setText("\u0130stek yan\u0131tland\u0131: " + (decision.startsWith("allow") ? "\u0130zin verildi" : "Reddedildi"));
    }
}
