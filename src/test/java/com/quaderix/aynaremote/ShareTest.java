/*
 * Robolectric tests that run a sharing host (MainActivity with its HostService) and a
 * ViewerActivity in one process. They cover connection requests and their answers, trusted
 * devices, stopping a share, trial time on both sides, viewer controls and device-code entry. The
 * tests act through AppTestBase helpers such as share, viewer, connect, choose and click. They
 * then poll with waitFor until the expected Turkish status text, dialog or field appears. Several
 * tests set the static LicenseClient.demoUsedMs to move trial time, and the first assigns
 * touchControl so that gestures reach a real accessibility service.
 */
package com.quaderix.aynaremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.remote.DeviceStore;

import app.remote.LicenseClient;
import app.remote.ScreenCaptureCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShareTest extends AppTestBase {
    /**
     * Builds one MotionEvent with a pointer for each x,y pair, with ids 0, 1 and so on, and
     * dispatches it to the view. For example, (20, 20, 60, 20) gives two pointers, at (20,20) and
     * (60,20). A trailing odd coordinate is dropped because xy.length / 2 rounds down.
     */
    static void touch(View view, int action, float... xy) {
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < pointers.length; i++) {
            pointers[i] = new MotionEvent.PointerProperties(); pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords(); coords[i].x = xy[2 * i]; coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, pointers.length, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Sends a down and an up with the same timestamps, repeat count 0, no meta state and device id
     * 1, so the activity sees one full key press.
     */
    static void key(ViewerActivity viewer, int code) {
        long now = SystemClock.uptimeMillis();
        viewer.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, 1, 0));
        viewer.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, 0, 1, 0));
    }

    @Test public void viewerSeesAndControlsTheSharedScreen() {
        MainActivity host = main();
        assertNotNull(shadowOf(share(host)).getLastForegroundNotification());
        // A created and connected TouchControlService is stored in touchControl, so the viewer's
        // input lands on a shadowed accessibility service whose gestures and global actions can be
        // counted.
        TouchControlService touch = Robolectric.buildService(TouchControlService.class).create().get();
        touch.onServiceConnected();
        touchControl = touch;
        ViewerActivity viewer = connect(host);
        waitFor(() -> viewer.frameCount > 0 && viewer.fileRow.isShown(), 10);
        // The video the viewer receives must match the host's own display size in pixels.
        assertEquals(host.getResources().getDisplayMetrics().widthPixels, viewer.videoWidth);
        assertEquals(host.getResources().getDisplayMetrics().heightPixels, viewer.videoHeight);
        assertEquals("Bağlı · ekranınız paylaşılıyor", state());
        // A connection also stamps the stored device entry for this room code with a nonzero
        // lastConnected.
        assertTrue(DeviceStore.findDevice(DeviceStore.loadDevices(viewer), host.roomCode).lastConnected > 0);
        assertEquals("Fare ve klavye", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // A drag, then two fingers moving down as one wheel step, then as one in small moves,
        // then Escape as Back.
        View video = viewer.videoRenderer;
        touch(video, MotionEvent.ACTION_DOWN, 10, 10);
        touch(video, MotionEvent.ACTION_MOVE, 40, 60);
        touch(video, MotionEvent.ACTION_UP, 40, 60);
        touch(video, MotionEvent.ACTION_MOVE, 20, 20, 60, 20);
        touch(video, MotionEvent.ACTION_MOVE, 20, 40, 60, 40);
        touch(video, MotionEvent.ACTION_MOVE, 20, 46, 60, 46);
        touch(video, MotionEvent.ACTION_MOVE, 20, 52, 60, 52);
        key(viewer, KeyEvent.KEYCODE_ESCAPE);
        // Three gestures are expected: the drag, the single wheel step, and the small moves
        // combined into one. Escape must arrive as the global Back action.
        waitFor(() -> shadowOf(touch).getGesturesDispatched().size() == 3 && shadowOf(touch).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_BACK), 10);
    }

    @Test public void trustedDeviceIsLetInUnaskedForSevenDays() {
        MainActivity host = main();
        HostService service = share(host);
        ViewerActivity viewer = viewer(host.roomCode);
        // Trusting the viewer for seven days is what lets the second connection in, without a new
        // dialog.
        choose(host, "7 gün izin ver");
        waitFor(() -> viewer.statusText.getText().toString().equals("Bağlı"), 30);
        click(viewer, "Kes");
        waitFor(() -> state().equals("İzleyici bağlantıyı kesti"), 10);
        awaitStop(service);
        // Clearing pendingDialog means the null check at the end can only fail on a dialog raised
        // by the second request.
        host.pendingDialog = null;
        share(host);
        click(viewer, "Bağlan");
        waitFor(() -> viewer.statusText.getText().toString().equals("Bağlı"), 30);
        assertNull(host.pendingDialog);
    }

    @Test public void refusedViewerIsTurnedAway() {
        MainActivity host = main();
        HostService service = share(host);
        ViewerActivity viewer = viewer(host.roomCode);
        choose(host, "Reddet");
        waitFor(() -> viewer.statusText.getText().toString().equals("Bağlantı reddedildi"), 30);
        awaitStop(service);
        assertEquals("Bağlantı reddedildi veya süre doldu", state());
    }

    @Test public void shareStopsWhenCaptureEndsOrTheUserStopsIt() {
        MainActivity host = main();
        HostService service = share(host);
        // Calling onStop on the capture callback plays the system ending the screen capture, which
        // must stop the service and clear the static running flag.
        new ScreenCaptureCallback(service).onStop();
        awaitStop(service);
        assertEquals("Ekran izni sonlandırıldı", state());
        assertFalse(HostService.running);
        share(host);
        ViewerActivity viewer = connect(host);
        click(host, "Paylaşımı durdur");
        awaitStop(service);
        assertEquals("Paylaşım durduruldu.", host.statusText.getText().toString());
        waitFor(() -> viewer.statusText.getText().toString().equals("Bağlantı kesildi"), 10);
    }

    @Test public void trialTimeCountsOnlyWhileConnectedAndEndsTheSession() {
        MainActivity host = main();
        HostService service = share(host);
        ViewerActivity viewer = viewer(host.roomCode);
        // The host waits 2.5 seconds before answering, to show that time spent waiting for the
        // answer takes nothing from the trial.
        long end = System.currentTimeMillis() + 2500;
        waitFor(() -> System.currentTimeMillis() > end, 5);
        assertEquals(0, LicenseClient.demoUsedMs);
        choose(host, "Bu bağlantıya izin ver");
        // Once more than a second has been used, both sides show the remaining time of the
        // 30-minute allowance as 29:5x.
        waitFor(() -> LicenseClient.demoUsedMs > 1000 && viewer.trialText.getText().toString().startsWith("Ücretsiz kalan: 29:5")
            && host.statusText.getText().toString().contains("Ücretsiz kalan: 29:5"), 30);
        // Only the host's clock runs down here, so the host ends the share.
        viewer.mainHandler.removeCallbacks(viewer.statusPoller);
        // 30 × 60,000 = 1,800,000 ms, which is the whole 30 minutes, so the host's next check ends
        // the share and sets demoExpired.
        LicenseClient.demoUsedMs = 30 * 60_000L;
        awaitStop(service);
        assertTrue(service.demoExpired);
        assertEquals("Ücretsiz bağlantı süresi doldu · lisans etkinleştirin", state());
        waitFor(() -> viewer.statusText.getText().toString().equals("Bağlantı kesildi"), 10);
    }

    @Test public void viewerTrialEndsTheConnectionAtZero() {
        MainActivity host = main();
        share(host);
        ViewerActivity viewer = connect(host);
        LicenseClient.demoUsedMs = 30 * 60_000L;
        waitFor(() -> viewer.statusText.getText().toString().equals("Ücretsiz bağlantı süresi doldu · lisans etkinleştirin"), 10);
        // When the viewer's own trial runs out, it must also drop its peer connection.
        assertNull(viewer.peerConnection);
    }

    @Test public void idleHostAnswersRequestsFromTheDialog() {
        MainActivity host = main();
        ViewerActivity refused = viewer(host.roomCode);
        waitFor(() -> host.pendingDialog != null, 30);
        // The request dialog of an idle host offers exactly two items.
        assertEquals(2, shadowOf(host.pendingDialog).getItems().length);
        choose(host, "Reddet");
        // Declined on the server, so the next polls bring no request back; cancelling declines too.
        long end = System.currentTimeMillis() + 4500;
        // The wait covers 4.5 seconds of polling, long enough for a declined request to have come
        // back if the server still held it.
        waitFor(() -> System.currentTimeMillis() > end, 6);
        assertTrue(host.pendingDialog == null && state().isEmpty());
        click(refused, "Kes");
        ViewerActivity cancelled = viewer(host.roomCode);
        waitFor(() -> host.pendingDialog != null, 30);
        // Cancelling the dialog counts as an answer, like choosing an item.
        host.pendingDialog.cancel();
        // A status tick must see the answered request gone before the next one can show its dialog.
        waitFor(() -> state().isEmpty() && !host.decisionPending, 5);
        click(cancelled, "Kes");
        viewer(host.roomCode);
        choose(host, "Bu bağlantıya izin ver");
        waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null, 20);
        // Allowing a request while the host is not sharing makes the host start an activity for
        // result with request code 101 and mark the session as a trial one.
        assertEquals(101, shadowOf(host).getNextStartedActivityForResult().requestCode);
        assertTrue(host.trialSession);
    }

    @Test public void viewControlsWorkOnlyWhenConnected() {
        MainActivity host = main();
        share(host);
        ViewerActivity viewer = viewer(host.roomCode);
        click(viewer, "Tam ekran");
        // Full screen is refused until video has arrived, and the refusal is reported in the
        // status line.
        assertEquals("Önce karşı cihaza bağlanın; görüntü gelince tam ekran açılır", viewer.statusText.getText().toString());
        choose(host, "Bu bağlantıya izin ver");
        waitFor(() -> viewer.statusText.getText().toString().equals("Bağlı") && viewer.videoWidth > 0, 30);
        click(viewer, "Tam ekran");
        assertTrue(viewer.isFullscreen && viewer.exitFullscreenButton.isShown() && !viewer.actionRow.isShown());
        viewer.onBackPressed();
        assertFalse(viewer.isFullscreen);
        click(viewer, "Doldur / Sığdır");
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT: the fill mode stretches the renderer across
        // its parent. The second click sets a measured pixel height, which can appear only after
        // layout, hence the wait.
        assertEquals(-1, viewer.videoRenderer.getLayoutParams().width);
        click(viewer, "Doldur / Sığdır");
        waitFor(() -> viewer.videoRenderer.getLayoutParams().height > 0, 5);
        // The menu opens the keyboard row, which sends its text; with touch control off the host
        // drops it and says why. The menu also turns the first-connection help off.
        click(viewer, "Menü · Görünüm / Dosya");
        menuItem("Klavyeyi aç");
        assertTrue(viewer.textRow.isShown());
        click(viewer, "Menü · Görünüm / Dosya");
        menuItem("İlk bağlantıda ipucunu kapat");
        // The preference defaults to true here, so false proves the menu item stored the help as
        // off.
        assertFalse(viewer.getSharedPreferences("viewer", 0).getBoolean("mouseHelp", true));
        viewer.chatInput.setText("merhaba");
        click(viewer, "Gönder");
        assertEquals("", viewer.chatInput.getText().toString());
        // This test never sets touchControl, so the host refuses the typed text and reports that
        // touch permission must be turned on.
        waitFor(() -> state().equals("Uzaktan kontrol için \"Dokunma izni\"ni açın"), 10);
    }

    @Test public void connectFailsClearly() {
        ViewerActivity viewer = viewer("0");
        viewer.deviceCodeInput.setText("12345");
        click(viewer, "Bağlan");
        // Five digits fail the 12-digit check at once, with no wait.
        assertEquals("12 haneli cihaz kodunu girin", viewer.statusText.getText().toString());
        viewer.deviceCodeInput.setText("999999999999");
        click(viewer, "Bağlan");
        // Twelve digits pass the local check, so this answer has to come back from the network
        // lookup.
        waitFor(() -> viewer.statusText.getText().toString().equals("Karşı cihaz çevrimdışı"), 40);
    }
}
