/*
 * Runs one of many main-screen actions chosen by an integer code, most of them forwarding to
 * MainActivity: copying the room code, answering file offers and connection requests, stopping
 * sharing, connecting to or saving devices, and license and update checks. Codes 21 and 23 make
 * network calls and report back through runOnUiThread, so they need a background thread; 23 is the
 * connection-request poller, and 22 is the UI message it posts when the server requires an update.
 * Unknown codes send the same decline signal as code 20.
 */
package app.remote;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import com.quaderix.aynaremote.HostService;
import com.quaderix.aynaremote.MainActivity;

import org.json.JSONObject;

public final class MainActionTask implements Runnable {
  public final int action;
  public final MainActivity activity;

  public MainActionTask(MainActivity mainActivity, int action) {
    this.action = action;
    this.activity = mainActivity;
  }

  @Override
  public final void run() {
    // Stays true only when case 21 finds a stored license id and the license check succeeds; every
    // other outcome clears it before ScreenCaptureStarter receives it.
    boolean licensed = true;
    switch (this.action) {
      case 0: {
        MainActivity mainActivity = this.activity;
        ((ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("Ayna Remote kodu", mainActivity.roomCode));
        Toast.makeText(mainActivity, "Kod kopyalandı", Toast.LENGTH_SHORT).show();
        return;
      }
      case 1: {
        MainActivity mainActivity = this.activity;
        mainActivity.answerFileOffer(true);
        return;
      }
      case 2: {
        MainActivity mainActivity = this.activity;
        mainActivity.answerFileOffer(false);
        return;
      }
      case 3: {
        MainActivity mainActivity = this.activity;
        mainActivity.startActivity(
            new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        return;
      }
      case 4: {
        MainActivity mainActivity = this.activity;
        mainActivity.answerConnectionRequest("allow");
        return;
      }
      case 5: {
        MainActivity mainActivity = this.activity;
        mainActivity.answerConnectionRequest("allow:7");
        return;
      }
      case 6: {
        MainActivity mainActivity = this.activity;
        mainActivity.answerConnectionRequest("allow:30");
        return;
      }
      case 7: {
        MainActivity mainActivity = this.activity;
        // Non-numeric input leaves days at 0, which the range check rejects; for example "45"
        // sends allow:45, while "abc" or "400" only shows a toast.
        int days = 0;
        try {
          days = Integer.parseInt(mainActivity.durationInput.getText().toString());
        } catch (NumberFormatException ignored) {
        }
        if (days < 1 || days > 365) {
          Toast.makeText(mainActivity, "1-365 gün girin", Toast.LENGTH_SHORT).show();
          return;
        }
        mainActivity.answerConnectionRequest("allow:" + days);
        return;
      }
      case 8: {
        MainActivity mainActivity = this.activity;
        mainActivity.answerConnectionRequest("deny");
        return;
      }
      case 9: {
        MainActivity mainActivity = this.activity;
        // The saved state and room keys are cleared along with stopping the service, so neither
        // outlives the stopped share.
        mainActivity.stopService(new Intent(mainActivity, HostService.class));
        mainActivity.getSharedPreferences("status", Context.MODE_PRIVATE).edit().remove("state")
            .remove("room").apply();
        mainActivity.statusText.setText("Paylaşım durduruldu.");
        return;
      }
      case 10:
        this.activity.scrollView.smoothScrollTo(0, 0);
        return;
      case 11: {
        MainActivity mainActivity = this.activity;
        mainActivity.connectToRoom(mainActivity.codeInput.getText().toString());
        return;
      }
      case 12: {
        MainActivity mainActivity = this.activity;
        mainActivity.showDeviceList(0);
        return;
      }
      case 13:
        MainActivity.refreshStatus(this.activity);
        return;
      case 14: {
        Context applicationContext = this.activity.getApplicationContext();
        UpdateManager.checkForUpdates(applicationContext);
        return;
      }
      case 15: {
        MainActivity mainActivity = this.activity;
        // All whitespace is stripped first, so a code typed in groups such as "1234 5678 9012"
        // still matches the twelve-digit pattern.
        String code = mainActivity.codeInput.getText().toString()
            .replaceAll("\\s", "");
        if (code.matches("[0-9]{12}")) {
          mainActivity.showSaveDeviceDialog(new DeviceEntry(code, "", false, false, 0L));
          return;
        } else {
          Toast.makeText(mainActivity, "12 haneli cihaz kodunu girin", Toast.LENGTH_SHORT).show();
          return;
        }
      }
      case 16: {
        MainActivity mainActivity = this.activity;
        mainActivity.checkLicense();
        return;
      }
      case 17: {
        MainActivity mainActivity = this.activity;
        String licenseKey = mainActivity.licenseInput.getText().toString();
        mainActivity.statusText.setText("Lisans etkinleştiriliyor…");
        // Activation runs on a new thread through HostTask action 5, while the status line shows
        // that it is in progress.
        new Thread(new HostTask(mainActivity, licenseKey, 5)).start();
        return;
      }
      case 18: {
        MainActivity mainActivity = this.activity;
        mainActivity.openFilePicker();
        return;
      }
      case 19: {
        Context applicationContext = this.activity.getApplicationContext();
        UpdateManager.checkForUpdates(applicationContext);
        return;
      }
      case 20: {
        MainActivity mainActivity = this.activity;
        try {
          mainActivity.postSignal("decline", new JSONObject().put("owner", mainActivity.ownerToken));
          return;
        } catch (Exception ignored) {
          return;
        }
      }
      case 21: {
        MainActivity mainActivity = this.activity;
        String instanceId = MainActivity.instanceId;
        // A minimum-version failure, or any exception outside the inner license check, skips
        // capture and reports through ErrorStatusRunnable action 2.
        try {
          LicenseClient.checkMinimumVersion(mainActivity);
          // With no stored license id the check is skipped; both that case and a failed check
          // reset demoUsedMs to 0 and start capture unlicensed.
          if (mainActivity.getSharedPreferences("license", 0).getString("id", null) != null) {
            try {
              LicenseClient.checkLicense(mainActivity);
            } catch (Exception ignored) {
              LicenseClient.demoUsedMs = 0L;
              licensed = false;
            }
          } else {
            LicenseClient.demoUsedMs = 0L;
            licensed = false;
          }
          mainActivity.runOnUiThread(new ScreenCaptureStarter(mainActivity, licensed));
          return;
        } catch (Exception e) {
          mainActivity.runOnUiThread(new ErrorStatusRunnable(mainActivity, e, 2));
          return;
        }
      }
      case 22:
        this.activity.statusText.setText("Güncelleme gerekli · mirror-app.example/download");
        return;
      case 23: {
        MainActivity mainActivity = this.activity;
        // backoffSeconds doubles after each failure (2, 4, 8, 16, then capped at 30) and returns
        // to 2 after any successful pass; nextRegisterAt spaces register calls 30 seconds apart.
        int backoffSeconds = 2;
        long nextRegisterAt = 0;
        // Poll the signaling server for connection requests while not hosting;
        // on errors, retry with exponential backoff up to 30 seconds.
        while (mainActivity.polling && !Thread.currentThread().isInterrupted()) {
          try {
            // Nothing is sent while hosting or while a capture start is pending, but the loop
            // keeps sleeping so it picks up again once those clear.
            if (!HostService.running && !mainActivity.capturePending) {
              long elapsedRealtime = SystemClock.elapsedRealtime();
              if (elapsedRealtime >= nextRegisterAt) {
                mainActivity.postSignal("register",
                    new JSONObject().put("owner", mainActivity.ownerToken)
                        .put("session", MainActivity.instanceId).put("takeover", true)
                        .put("replace_sessions", true));
                nextRegisterAt = elapsedRealtime + 30000;
              }
              // awaitingConnection keeps a request that stays pending across several polls from
              // being recorded more than once.
              if (mainActivity.postSignal("pending",
                      new JSONObject().put("owner", mainActivity.ownerToken))
                  .optBoolean("requested", false) && !mainActivity.awaitingConnection) {
                mainActivity.awaitingConnection = true;
                mainActivity.getSharedPreferences("status", Context.MODE_PRIVATE).edit()
                    .putString("state", "Bağlantı isteği geldi · İzin ver veya Reddet").apply();
              }
            }
            backoffSeconds = 2;
            Thread.sleep(2000L);
          } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            break;
          } catch (Exception e) {
            // String.valueOf guards a null message; an update_required error stops polling for
            // good and shows the update message on the UI thread.
            if (String.valueOf(e.getMessage()).contains("update_required")) {
              mainActivity.polling = false;
              mainActivity.runOnUiThread(new MainActionTask(mainActivity, 22));
              break;
            }
            // Errors are shown only while polling is still wanted, so failures during shutdown
            // stay silent.
            if (mainActivity.polling) {
              mainActivity.runOnUiThread(new ErrorStatusRunnable(mainActivity, e, 0));
            }
            try {
              Thread.sleep(backoffSeconds * 1000L);
            } catch (InterruptedException ignored) {
              Thread.currentThread().interrupt();
              break;
            }
            backoffSeconds = Math.min(backoffSeconds * 2, 30);
            // Resetting nextRegisterAt makes the first successful pass after an error register
            // again.
            nextRegisterAt = 0;
          }
        }
        // On exit the session is announced offline unless hosting or capture took over; a failure
        // here is ignored because the poller is ending.
        if (!HostService.running && !mainActivity.capturePending) {
          try {
            mainActivity.postSignal("offline",
                new JSONObject().put("owner", mainActivity.ownerToken).put("session",
                    MainActivity.instanceId));
          } catch (Exception ignored) {
          }
        }
        // Cleared on every exit path, including interrupts, so polling reads false once the loop
        // has ended.
        mainActivity.polling = false;
        return;
      }
      default: {
        MainActivity mainActivity = this.activity;
        try {
          mainActivity.postSignal("decline", new JSONObject().put("owner", mainActivity.ownerToken));
          return;
        } catch (Exception ignored) {
          return;
        }
      }
    }
  }
}
