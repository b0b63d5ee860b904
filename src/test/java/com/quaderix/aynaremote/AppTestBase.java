package com.quaderix.aynaremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.MenuItemImpl;
import com.quaderix.aynaremote.stubs.AndroidKeyStoreProvider;
import com.quaderix.aynaremote.stubs.MediaStoreProvider;

import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Runs the app as the phone would: the device's key store and media store are the stand-ins in
 * stubs/device, the servers the stand-in server, and the test plays the system (capture permission,
 * starting and stopping services).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    final ArrayList<ActivityController<?>> activities = new ArrayList<>();
    final ArrayList<ServiceController<HostService>> services = new ArrayList<>();

    @Before public void device() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Stands for the user's accessibility setting: on only in the test that sets it. */
    TouchControlService touchControl;

    @After public void shutDown() {
        if (touchControl != null) touchControl.onUnbind(null);
        for (ServiceController<HostService> service : services) if (HostService.running) service.destroy();
        for (ActivityController<?> activity : activities) activity.pause().stop().destroy();
    }

    static Context app() { return RuntimeEnvironment.getApplication(); }

    MainActivity main() { ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup(); activities.add(c); return c.get(); }

    ViewerActivity viewer(String room) {
        ActivityController<ViewerActivity> c = Robolectric.buildActivity(ViewerActivity.class,
            new Intent(app(), ViewerActivity.class).putExtra("room", room).putExtra("connect", true)).setup();
        activities.add(c);
        return c.get();
    }

    /** Runs the main looper, its clock keeping pace with real time, until the condition holds. */
    static void waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static String state() { return app().getSharedPreferences("status", Context.MODE_PRIVATE).getString("state", ""); }

    /** The view showing exactly this text, or null. */
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) { View found = find(group.getChildAt(i), text); if (found != null) return found; }
        return null;
    }

    /** Taps an item of the popup menu that is showing. */
    static void menuItem(String title) {
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) { ((MenuItemImpl) menu.getItem(i)).invoke(); shadowOf(Looper.getMainLooper()).idle(); return; }
        }
        throw new AssertionError("no menu item " + title);
    }

    static void click(Activity activity, String text) { find(activity.getWindow().getDecorView(), text).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    /** "Paylaşımı başlat" as the user taps it; the system grants capture and starts the service the activity asks for. */
    HostService share(MainActivity host) {
        click(host, "Paylaşımı başlat");
        waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null, 20);
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        ServiceController<HostService> service = Robolectric.buildService(HostService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        services.add(service);
        waitFor(() -> state().equals("İzleyici bekleniyor"), 20);
        return service.get();
    }

    /** A viewer connects to the sharing host, and the host's user allows it in the request dialog. */
    ViewerActivity connect(MainActivity host) {
        ViewerActivity viewer = viewer(host.roomCode);
        choose(host, "Bu bağlantıya izin ver");
        waitFor(() -> viewer.statusText.getText().toString().equals("Bağlı"), 30);
        // The viewer's poll for the host's decision can still be running and would then overwrite
        // later status; a task queued behind it on the same worker runs once it has ended.
        Future<?> settled = viewer.workerExecutor.submit(() -> {});
        waitFor(settled::isDone, 10);
        return viewer;
    }

    /** Picks an item of the incoming request dialog once it shows. */
    static void choose(MainActivity host, String item) {
        waitFor(() -> host.pendingDialog != null, 30);
        shadowOf(host.pendingDialog).clickOnItem(Arrays.asList(shadowOf(host.pendingDialog).getItems()).indexOf(item));
    }

    /** Plays the system once the share stops itself or is stopped: the service is destroyed. */
    void awaitStop(HostService service) {
        waitFor(() -> shadowOf(service).isStoppedBySelf() || shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null, 30);
        services.remove(services.size() - 1).destroy();
    }
}
