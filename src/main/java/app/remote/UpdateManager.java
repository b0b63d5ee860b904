/*
 * Fetches a signed release manifest, downloads the Android package it describes, and hands the
 * verified file to the platform installer. checkForUpdates runs the whole pipeline. It reads the
 * manifest through openConnection, checks it with parseSignedManifest, downloads or reuses the
 * package, then checks that file with verifyApkFile and verifyInstalledPackage. The outcome goes
 * into the shared static fields, which installUpdate reads later and re-verifies before writing
 * the file into an install session. The updateRunning flag keeps concurrent checks from
 * overlapping.
 */
package app.remote;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.quaderix.aynaremote.UpdateResultReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/** Downloads, verifies, and delegates installation of signed update packages. */
public abstract class UpdateManager {
  /**
   * Set with compareAndSet on entry to checkForUpdates and cleared in its finally block, so a
   * second caller returns at once while a check is in progress.
   */
  public static final AtomicBoolean updateRunning = new AtomicBoolean();
  /**
   * Readable progress or error text, overwritten at each stage of the check; volatile so other
   * threads that read it see the latest value.
   */
  public static volatile String statusMessage = "Güncellemeler otomatik denetlenir.";
  /**
   * Release object from the most recent verified manifest that is newer than the running version;
   * installUpdate needs it together with downloadedApk.
   */
  public static volatile JSONObject latestRelease;
  /**
   * Set only after the package passes both the hash check and the package-identity check.
   */
  public static volatile File downloadedApk;

  public static void checkForUpdates(Context context) {
    // Another check is already running, so this call does nothing.
    if (!updateRunning.compareAndSet(false, true)) return;
    try {
      statusMessage = "Güncellemeler denetleniyor…";
      HttpURLConnection connection = openConnection("https://updates.example/releases.json");
      byte[] manifestBytes;
      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
          // Caps the raw manifest at 24,000 bytes before parsing; the limit is checked before each
          // write, so a read that would pass 24,000 bytes aborts.
          if (output.size() + count > 24_000) throw new SecurityException("Bildirim sınırı aşıldı");
          output.write(buffer, 0, count);
        }
        manifestBytes = output.toByteArray();
      } finally {
        connection.disconnect();
      }
      JSONObject release = parseSignedManifest(context, manifestBytes);
      // A missing android entry, or a version not above 0.2.4, ends the check without touching
      // latestRelease or downloadedApk.
      if (release == null || LicenseClient.compareVersions(release.getString("version"), "0.2.4") <= 0) {
        statusMessage = "Güncel sürüm: 0.2.4";
        return;
      }
      latestRelease = release;
      // One directory per version, so a file already downloaded for the same version is reused
      // instead of fetched again.
      File directory = new File(context.getFilesDir(), "updates/" + release.getString("version"));
      if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Güncelleme klasörü açılamadı");
      File apkFile = new File(directory, "AynaRemote.apk");
      // If a complete, matching file is already present, the download is skipped and only the
      // identity check below runs.
      if (!verifyApkFile(apkFile, release)) {
        statusMessage = "Güncelleme indiriliyor…";
        // The download goes to a separate file, so a truncated or altered transfer never takes the
        // final name.
        File partialFile = new File(directory, "AynaRemote.partial");
        try {
          connection = openConnection(release.getString("url"));
          try (InputStream input = connection.getInputStream();
               OutputStream output = new FileOutputStream(partialFile)) {
            byte[] buffer = new byte[65536];
            long total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
              total += count;
              // Stops as soon as the running total exceeds the declared size; a short download is
              // caught afterwards by the size check in verifyApkFile.
              if (total > release.getLong("size")) throw new SecurityException("Paket boyutu eşleşmiyor");
              output.write(buffer, 0, count);
            }
          } finally {
            connection.disconnect();
          }
          // The partial file is renamed into place only after it matches the declared size and
          // hash; a failed rename counts as a verification failure.
          if (!verifyApkFile(partialFile, release) || !partialFile.renameTo(apkFile)) {
            throw new SecurityException("Paket doğrulanamadı");
          }
        } finally {
          // After a successful rename this targets a file that no longer exists; on failure it
          // removes the partial download.
          partialFile.delete();
        }
      }
      // Runs on both a fresh file and a reused one, so a cached package is still checked against
      // the installed app's identity.
      verifyInstalledPackage(context, apkFile, release);
      downloadedApk = apkFile;
      statusMessage = "Güncelleme hazır: " + release.getString("version");
    } catch (Exception error) {
      statusMessage = "Güncelleme doğrulanamadı: " + error.getMessage();
    } finally {
      updateRunning.set(false);
    }
  }

  public static void installUpdate(Activity activity)
      throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException, JSONException {
    // Repeats the hash check at install time, since the file may have changed on disk after
    // checkForUpdates finished.
    if (downloadedApk == null || latestRelease == null || !verifyApkFile(downloadedApk, latestRelease)) {
      throw new IOException("Doğrulanmış güncelleme hazır değil");
    }
    verifyInstalledPackage(activity, downloadedApk, latestRelease);
    // Without permission to install unknown apps, the user is sent to the settings screen and the
    // method returns without installing, so the caller must invoke it again afterwards.
    if (!activity.getPackageManager().canRequestPackageInstalls()) {
      activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + activity.getPackageName())));
      return;
    }
    PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(activity.getPackageName());
    params.setSize(downloadedApk.length());
    // On Android 12 and later the session parameters are passed to PlatformApi.disableUserAction
    // before the session is created.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PlatformApi.disableUserAction(params);
    int session = installer.createSession(params);
    try (PackageInstaller.Session install = installer.openSession(session)) {
      // The write stream must be closed before the session is committed.
      try (InputStream input = new FileInputStream(downloadedApk);
           OutputStream output = install.openWrite("base.apk", 0, downloadedApk.length())) {
        byte[] buffer = new byte[65536];
        int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        // Flushes the written bytes to disk before the stream closes and the session is committed.
        install.fsync(output);
      }
      int flags = PendingIntent.FLAG_UPDATE_CURRENT
          | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
      // The session id doubles as the request code, so each session gets its own PendingIntent
      // instead of replacing the one for another session.
      PendingIntent intent = PendingIntent.getBroadcast(
          activity, session, new Intent(activity, UpdateResultReceiver.class), flags);
      install.commit(intent.getIntentSender());
    } catch (Exception error) {
      // A failure after the session is created abandons it so it does not linger, and the original
      // exception is rethrown.
      installer.abandonSession(session);
      throw error;
    }
  }

  public static HttpURLConnection openConnection(String value) throws IOException {
    URL url = new URL(value);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    // Redirects are not followed, so a 3xx response fails the HTTP 200 check below instead of
    // leading to another host.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(60_000);
    // getResponseCode sends the request, so callers receive a connection whose body is ready to
    // read.
    int code = connection.getResponseCode();
    if (code != HttpURLConnection.HTTP_OK) {
      connection.disconnect();
      throw new IOException("Güncelleme sunucusu yanıtı geçersiz");
    }
    return connection;
  }

  public static boolean verifyApkFile(File file, JSONObject release)
      throws IOException, NoSuchAlgorithmException, JSONException {
    // A missing file or any size difference returns false without hashing; checkForUpdates relies
    // on this to detect that no cached copy exists.
    if (!file.isFile() || file.length() != release.getLong("size")) return false;
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[65536];
      int count;
      while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
    }
    StringBuilder hex = new StringBuilder();
    // Builds two lowercase hex digits per byte, which matches the lowercase-only pattern required
    // for sha256 in parseSignedManifest.
    for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value));
    return hex.toString().equals(release.getString("sha256"));
  }

  public static JSONObject parseSignedManifest(Context context, byte[] manifestBytes)
      throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException,
          JSONException {
    JSONObject signedDocument = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
    // The signature covers the decoded payload bytes, not the outer JSON text, so the inner
    // manifest is parsed only after verification.
    byte[] payload = Base64.decode(signedDocument.getString("payload"), Base64.DEFAULT);
    if (payload.length > 16_000) throw new SecurityException("Bildirim sınırı aşıldı");
    // Embedded RSA public key in X.509 form; only a manifest signed by the matching private key
    // passes the check below.
    PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
        new X509EncodedKeySpec(Base64.decode("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA1xdyr0scivWLxngNjul0ywdYUHg3sM0qZqzOrsiIpz7iTMxGDFNlLKml+Y2jr4EB1DEYypCmFlXpzeU5Q6KEBP0VD2xHDPGFONq+6hTgAymoQa6A3k5/PZxBjU/RY4yVsTK/OiAHUj+lc5+nKgOPbYS6q5zJWy5LLX6EU3YmX7/FpfZEhKRpU774o/nm7GNx43ooACim2Z1G0x5d5f4phyKyWmEOWt4CYxU2fh4608QHZEg3Cxl8XTnyg0u4h7lW2TTVGF5e1CIctBmm178AmYyeCKWvA9fZi0vH3W4Bd6leStZ1epro1SG9c6p3T6NUO7Rds+3hTT3hS9EFsubmOZ7itoB8OAvr2yBK1AoWBFw31Sc2z2xJ5eUM27QTvRmQoReHUcv664lYEtH905AxepO7JhjmcTFr3PXomvKV1AY8+xbOpI/wA5NZLdD+wng+f5+k6y591rgXelbovg1AGyUY/ftmIq4e/Zer1sBPy7UeqZz/Ax26VpmY7ZH3vw6hAgMBAAE=",
            Base64.DEFAULT)));
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(publicKey);
    verifier.update(payload);
    if (!verifier.verify(Base64.decode(signedDocument.getString("signature"), Base64.DEFAULT))) {
      throw new SecurityException("Güncelleme imzası geçersiz");
    }
    JSONObject manifest = new JSONObject(new String(payload, StandardCharsets.UTF_8));
    SharedPreferences preferences =
        context.getSharedPreferences("updates", Context.MODE_PRIVATE);
    // The sequence must not fall below the highest value stored earlier, so an older signed
    // manifest cannot be replayed; an equal sequence is accepted.
    if (manifest.getInt("schema") != 1
        || manifest.getLong("sequence") < preferences.getLong("sequence", 0)) {
      throw new SecurityException("Eski/geçersiz sürüm bildirimi");
    }
    JSONObject release = manifest.getJSONObject("platforms").optJSONObject("android");
    // A valid manifest with no android release returns null, which checkForUpdates treats as
    // already up to date.
    if (release == null) return null;
    // Restricts each field: version must be x.y.z digits, url must equal one fixed address, sha256
    // must be 64 lowercase hex characters, and size must lie between 1 byte and 1 GiB.
    if (!release.getString("version").matches("[0-9]+\\.[0-9]+\\.[0-9]+")
        || !release.getString("url").equals("https://updates.example/app-android-test.apk")
        || !release.getString("sha256").matches("[a-f0-9]{64}")
        || release.getLong("size") < 1 || release.getLong("size") > 1024L * 1024L * 1024L) {
      throw new SecurityException("Paket bilgisi geçersiz");
    }
    // Stored only after every check has passed, and written with commit so the write happens
    // synchronously.
    preferences.edit().putLong("sequence", manifest.getLong("sequence")).commit();
    return release;
  }

  public static void verifyInstalledPackage(Context context, File file, JSONObject release)
      throws PackageManager.NameNotFoundException, JSONException {
    PackageManager manager = context.getPackageManager();
    // API 28 and later use signing certificates; earlier releases fall back to the older
    // signatures field.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageInfo update = manager.getPackageArchiveInfo(file.getPath(), flags);
    PackageInfo current = manager.getPackageInfo(context.getPackageName(), flags);
    // The archive must parse, carry this app's package name and the exact version from the
    // manifest, and must not be debuggable.
    if (update == null || !context.getPackageName().equals(update.packageName)
        || !release.getString("version").equals(update.versionName)
        || (update.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      throw new SecurityException("Uygulama kimliği/sürümü doğrulanamadı");
    }
    android.content.pm.Signature[] updateSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? update.signingInfo.getApkContentsSigners() : update.signatures;
    android.content.pm.Signature[] currentSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? current.signingInfo.getApkContentsSigners() : current.signatures;
    // Requires exactly one signer on each side and that the two are equal, so a package with
    // several signers is rejected.
    if (updateSigners.length != 1 || currentSigners.length != 1
        || !updateSigners[0].equals(currentSigners[0])) {
      throw new SecurityException("Uygulama imzası eşleşmiyor");
    }
  }

}
