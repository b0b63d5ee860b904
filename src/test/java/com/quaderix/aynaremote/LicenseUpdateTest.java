/*
 * Covers licence activation, the free-trial path and its time budget, the minimum-version gate,
 * the update dialog's error messages and the receiver for installer results. Server answers are
 * changed by rewriting the files under stubs/server for the length of one test through withFile,
 * which writes the original bytes back in a finally block. setting edits one key of settings.json
 * with a regex and fails when nothing matched. LicenseClient keeps trial usage in the static
 * demoUsedMs and the limit in the "license" preferences, so tests set both before acting.
 */
package com.quaderix.aynaremote;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import app.remote.LicenseClient;
import app.remote.UpdateManager;


import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Licence, free trial, minimum version and updates, against the stand-in server's files. */
public class LicenseUpdateTest extends AppTestBase {
    /**
     * Relative paths, resolved against the working directory the tests run in.
     */
    static final Path SETTINGS = Path.of("stubs/server/settings.json"), RELEASES = Path.of("stubs/server/updates/releases.json");
    /**
     * The exact status both the host and the viewer show once min_version is raised to 9.0.0.
     */
    static final String TOO_OLD = "Bu sürüm artık desteklenmiyor · en az 9.0.0 sürümüne güncelleyin";

    @Test public void licenceKeyIsRefusedAndNothingKept() {
        MainActivity host = main();
        click(host, "Ayarlar");
        menuItem("Lisans ve süreli izinler");
        host.licenseInput.setText("AR-1234-5678");
        click(host, "Lisansı etkinleştir");
        // This status is already set when the click returns, before the server has answered.
        assertEquals("Lisans etkinleştiriliyor…", text(host.statusText));
        waitFor(() -> text(host.statusText).equals("Lisans anahtarı geçersiz"), 20);
        SharedPreferences license = app().getSharedPreferences("license", Context.MODE_PRIVATE);
        // A refused key must leave neither "id" nor "expires" behind.
        assertFalse(license.contains("id") || license.contains("expires"));
    }

    @Test public void unlicensedShareIsATrialWithTheServersLimit() throws Exception {
        // After the trial starts, the remaining time still equals the full 600,000, so these
        // 60,000 ms do not count against the new session.
        LicenseClient.demoUsedMs = 60_000; // left from an earlier connection
        withFile(SETTINGS, setting("demo_limit_ms", "600000"), () -> {
            MainActivity host = main();
            // Request code 101 is the capture request, so a trial share still goes on to ask for
            // capture.
            assertEquals(101, captureRequest(host));
            assertTrue(host.trialSession);
            // The limit from the server settings is stored in the "license" preferences.
            assertEquals(600_000, app().getSharedPreferences("license", Context.MODE_PRIVATE).getLong("demo_limit_ms", 0));
            assertEquals(600_000, LicenseClient.remainingDemoMs(host));
        });
    }

    @Test public void refusedLicenceCheckFallsBackToTrial() {
        // commit writes synchronously, so the screen built next already sees this licence id,
        // which the server refuses.
        app().getSharedPreferences("license", Context.MODE_PRIVATE).edit().putString("id", "lic-42").commit();
        MainActivity host = main();
        assertEquals(101, captureRequest(host));
        assertTrue(host.trialSession);
        ViewerActivity viewer = viewer("100200300400");
        waitFor(() -> viewer.fullscreen, 20); // the viewer's trial flag
    }

    @Test public void oldVersionCanNeitherShareNorView() throws Exception {
        // The value is inserted as raw JSON text, hence the quotes that make 9.0.0 a JSON string.
        withFile(SETTINGS, setting("min_version", "\"9.0.0\""), () -> {
            MainActivity host = main();
            waitFor(() -> text(host.statusText).equals("Güncelleme gerekli · mirror-app.example/download"), 20);
            click(host, "Paylaşımı başlat");
            waitFor(() -> text(host.statusText).equals(TOO_OLD), 20);
            // No capture request may start once the version is too old.
            assertNull(shadowOf(host).peekNextStartedActivityForResult());
            ViewerActivity viewer = viewer(host.roomCode);
            waitFor(() -> text(viewer.statusText).equals(TOO_OLD), 20);
        });
    }

    @Test public void updateCheckShowsWhyItStopped() throws Exception {
        AlertDialog dialog = updateDialog(main(), "Ayarlar");
        // A 30,000-character payload with an empty signature reports the size limit, so the size
        // is checked before the signature.
        byte[] oversized = ("{\"payload\":\"" + "A".repeat(30_000) + "\",\"signature\":\"\"}").getBytes(UTF_8);
        withFile(RELEASES, oversized, () -> press(dialog, AlertDialog.BUTTON_NEUTRAL, "Güncelleme doğrulanamadı: Bildirim sınırı aşıldı"));
        // null deletes releases.json for this step; the last press uses the file as it stands.
        withFile(RELEASES, null, () -> press(dialog, AlertDialog.BUTTON_NEUTRAL, "Güncelleme doğrulanamadı: Güncelleme sunucusu yanıtı geçersiz"));
        press(dialog, AlertDialog.BUTTON_NEUTRAL, "Güncelleme doğrulanamadı: Güncelleme imzası geçersiz");
    }

    @Test public void installWithoutVerifiedUpdateIsRefused() {
        AlertDialog dialog = updateDialog(main(), "Ayarlar · Dosya / İzin / Lisans");
        // The positive button installs, and without a verified update it only reports this status.
        press(dialog, AlertDialog.BUTTON_POSITIVE, "Doğrulanmış güncelleme hazır değil");
    }

    @Test public void installerResultBecomesUpdateStatus() {
        Intent confirm = new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL);
        installer(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals("Güncelleme kurulum onayı bekliyor", UpdateManager.statusMessage);
        // The confirm intent is started from a receiver's context, which is why
        // FLAG_ACTIVITY_NEW_TASK must be set on it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PackageInstaller.ACTION_CONFIRM_INSTALL, started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        installer(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("Güncelleme kuruldu", UpdateManager.statusMessage);
        // Any status other than pending or success takes the failure branch, with the installer's
        // message appended.
        installer(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE"));
        assertEquals("Güncelleme kurulamadı: INSTALL_FAILED_UPDATE_INCOMPATIBLE", UpdateManager.statusMessage);
    }

    @Test public void versionsCompareNumberByNumber() {
        // Segments compare as numbers: 10 beats 9 although "10" sorts before "9" as text, and a
        // missing segment counts as zero, so "1.2" equals "1.2.0".
        assertTrue(LicenseClient.compareVersions("0.2.10", "0.2.9") > 0);
        assertTrue(LicenseClient.compareVersions("0.2.4", "0.10.0") < 0);
        assertEquals(0, LicenseClient.compareVersions("1.2", "1.2.0"));
    }

    @Test public void trialClockStopsAtZero() {
        app().getSharedPreferences("license", Context.MODE_PRIVATE).edit().putLong("demo_limit_ms", 60_000).commit();
        LicenseClient.demoUsedMs = 0;
        // Worked numbers: a 60,000 limit with nothing used; consuming 40,000 leaves 20,000, and
        // consuming 40,000 more would reach 80,000, so the result stops at 0 instead of going
        // negative.
        assertEquals(20_000, LicenseClient.consumeDemoTime(app(), 40_000));
        assertEquals(0, LicenseClient.consumeDemoTime(app(), 40_000));
        assertEquals(0, LicenseClient.remainingDemoMs(app()));
    }

    static String text(TextView view) { return view.getText().toString(); }

    /** Waits for the capture request that follows "Paylaşımı başlat"; returns its request code. */
    static int captureRequest(MainActivity host) {
        click(host, "Paylaşımı başlat");
        waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null, 20);
        return shadowOf(host).getNextStartedActivityForResult().requestCode;
    }

    /** Opens "Güncellemeler" from the settings menu once the check started with the screen is over. */
    static AlertDialog updateDialog(MainActivity host, String opener) {
        // Waits until no "ayna-update" thread exists, so the check started with the screen cannot
        // change the dialog text during the assertions.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ayna-update")), 30);
        click(host, opener);
        menuItem("Güncellemeler");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the title makes a wrong dialog fail here instead of later.
        assertEquals("Güvenli otomatik güncelleme", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /** Presses a button of the update dialog and waits for its text to change; checks the status it shows. */
    static void press(AlertDialog dialog, int button, String status) {
        // The first child of the dialog's custom view holds the status text.
        TextView text = (TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        String before = text(text);
        dialog.getButton(button).performClick();
        // Each press must change the text, so two presses in a row that end in the same message
        // would time out; the messages in updateCheckShowsWhyItStopped all differ.
        waitFor(() -> !text(text).equals(before), 30);
        // Only the part before the "\n\nGüncellemeler otomatik" paragraph is compared, headed by
        // the current version line.
        assertEquals("Mevcut sürüm: 0.2.4\n\n" + status, text(text).split("\n\nGüncellemeler otomatik")[0]);
    }

    /** The installer's answer to the session commit, delivered to the app's receiver. */
    static void installer(Intent result) {
        // setClass makes the broadcast explicit for UpdateResultReceiver, and idling the main
        // looper runs onReceive before the caller asserts.
        app().sendBroadcast(result.setClass(app(), UpdateResultReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike Runnable, a Step may throw checked exceptions such as IOException.
     */
    interface Step { void run() throws Exception; }

    /** Runs the steps with the stand-in server's file holding content (null: no file), then puts it back. */
    static void withFile(Path file, byte[] content, Step steps) throws Exception {
        // The original bytes are read first, so a missing file fails before anything is changed.
        byte[] kept = Files.readAllBytes(file);
        try {
            if (content == null) Files.delete(file); else Files.write(file, content);
            steps.run();
        } finally { Files.write(file, kept); }
    }

    /** settings.json with one key's value replaced. */
    static byte[] setting(String key, String value) throws Exception {
        // The regex matches the quoted key, a colon with optional spaces, and then a quoted string
        // or digits; group 1 is kept and the value is appended verbatim. Example: key
        // "demo_limit_ms" with value "600000" turns the stored number after "demo_limit_ms": into
        // 600000.
        String settings = Files.readString(SETTINGS), changed = settings.replaceFirst("(\"" + key + "\"\\s*:\\s*)(\"[^\"]*\"|\\d+)", "$1" + value);
        // Fails when the key is absent or the new value equals the old one.
        assertFalse(settings.equals(changed));
        return changed.getBytes(UTF_8);
    }
}
