/*
 * Exercises the main screen without sharing: the 12-digit device code, connecting by typed code,
 * the saved-device list and its options menu, the quick-access lists, the bottom bar, public
 * settings fetched in the background, the dialogs and teardown. Device data is written straight
 * into the "devices" preferences as ENTRIES. The quick-access dialogs reflect entries seeded after
 * the screen opened, while the inline list is checked with entries seeded before main(). Many
 * checks build a second MainActivity to show that a change was stored and not only drawn.
 * Connecting is checked on the next started-activity intent: ViewerActivity with a "room" extra
 * and "connect" set.
 */
package com.quaderix.aynaremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;


import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {
    /**
     * Five entries: unsaved recents 111… (lastConnected 300) and 444… (400), saved Ev (100), saved
     * Ofis marked favourite (200), and a saved "12345" whose five digits get it dropped. Unquoted
     * keys and single quotes are accepted by org.json's lenient parser.
     */
    static final String ENTRIES = "[{code:'111111111111',lastConnected:300},{code:'222222222222',name:'Ev',saved:true,lastConnected:100},"
        + "{code:'12345',saved:true},{code:'333333333333',name:'Ofis',saved:true,favorite:true,lastConnected:200},{code:'444444444444',lastConnected:400}]";

    @Test public void deviceCodeIsKeptShownAndCopied() {
        MainActivity main = main();
        String code = app().getSharedPreferences("device", Context.MODE_PRIVATE).getString("code", "");
        assertTrue(code.matches("[0-9]{12}"));
        // Shown grouped 4-4-4, for example 123456789012 as "1234 5678 9012"; finding it again on a
        // second screen shows that the same code is kept.
        String shown = code.substring(0, 4) + " " + code.substring(4, 8) + " " + code.substring(8);
        assertNotNull(find(main.getWindow().getDecorView(), shown));
        assertTrue(shows(main(), shown));
        click(main, "Kodu kopyala");
        // The clipboard gets the bare digits, without the grouping spaces.
        assertEquals(code, ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void connectByCodeNeedsTwelveDigits() {
        MainActivity main = main();
        // Only eight digits, so a toast appears and nothing is started.
        main.codeInput.setText("1234 5678");
        click(main, "Bağlan");
        assertEquals("12 haneli cihaz kodunu girin", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Spaces are ignored: these twelve digits become the room "123456789012".
        main.codeInput.setText("1234 5678 9012");
        click(main, "Bağlan");
        assertViewer(main, "123456789012");
    }

    @Test public void savedDeviceIsListedAndConnects() {
        MainActivity main = main();
        main.codeInput.setText("1234 5678 9012");
        click(main, "Cihazlarıma kaydet");
        nameDialog("Cihazı kaydet · 123456789012", "Ofis");
        assertTrue(shows(main, "♧  Ofis · 123456789012") && shows(main(), "♧  Ofis · 123456789012"));
        ((View) find(main.devicesLayout, "♧  Ofis · 123456789012").getParent()).performClick();
        assertViewer(main, "123456789012");
        options(main, "Bağlan");
        assertViewer(main, "123456789012");
    }

    @Test public void deviceOptionsRenameFavoriteAndDelete() {
        MainActivity main = main();
        main.codeInput.setText("123456789012");
        click(main, "Cihazlarıma kaydet");
        nameDialog("Cihazı kaydet · 123456789012", "Ofis");
        options(main, "Adını değiştir");
        // The rename dialog opens filled with the current name.
        assertEquals("Ofis", nameField().getText().toString());
        // "  Ev " is stored trimmed, as "Ev".
        nameDialog("Cihazı kaydet · 123456789012", "  Ev ");
        assertTrue(shows(main, "♧  Ev · 123456789012") && shows(main(), "♧  Ev · 123456789012"));
        options(main, "Favorilere ekle");
        assertTrue(shows(main, "★  Ev · 123456789012") && shows(main(), "★  Ev · 123456789012"));
        options(main, "Favorilerden çıkar");
        assertTrue(shows(main, "♧  Ev · 123456789012") && shows(main(), "♧  Ev · 123456789012"));
        options(main, "Listeden sil");
        String empty = "Henüz bağlantı yok. Bağlandıktan sonra burada görünür.";
        // Deleting the only device brings back the empty-list text, on this screen and on a new
        // one.
        assertTrue(shows(main, empty) && shows(main(), empty));
    }

    // Saved devices first, then the most recent; entries whose code is not 12 digits are dropped.
    @Test public void deviceListPutsSavedFirstThenRecent() {
        seed();
        MainActivity main = main();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < main.devicesLayout.getChildCount(); i++)
            labels.add(((TextView) ((LinearLayout) main.devicesLayout.getChildAt(i)).getChildAt(0)).getText().toString());
        // Trace: saved entries come first, Ofis (favourite, 200) before Ev (100), then unsaved
        // ones by lastConnected descending, 444… (400) before 111… (300); "12345" is gone. Saved
        // entries carry ★ or ♧, unsaved ones ◷.
        assertEquals(List.of("★  Ofis · 333333333333", "♧  Ev · 222222222222", "◷  444444444444", "◷  111111111111"), labels);
    }

    @Test public void quickAccessListsFilterDevicesAndConnect() {
        MainActivity main = main();
        click(main, "◷\nSon bağlantılar");
        // With nothing seeded, the dialog shows a message instead of a list.
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Son bağlantılar", shadowOf(empty).getTitle().toString());
        assertEquals("Henüz cihaz yok. Bir cihaza bağlanın veya kodunu kaydedin.", shadowOf(empty).getMessage().toString());
        seed();
        // Favourites hold only Ofis, and "Kişiler" holds the saved entries without "12345".
        assertList(main, "☆\nFavoriler", "Favoriler", "Ofis · 333333333333");
        assertList(main, "♧\nKişiler", "Kişiler · kayıtlı cihazlar", "Ofis · 333333333333", "Ev · 222222222222");
        assertList(main, "◷\nSon bağlantılar", "Son bağlantılar", "Ofis · 333333333333", "Ev · 222222222222", "444444444444", "111111111111");
        // Item 2 of the recent list is 444444444444.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertViewer(main, "444444444444");
    }

    @Test public void bottomBarNavigates() {
        seed();
        MainActivity main = main();
        // Puts the view at a known offset so the return to the top can be seen.
        main.scrollView.scrollTo(0, 400);
        assertEquals(400, main.scrollView.getScrollY());
        click(main, "Ana Sayfa");
        // Polled, because the scroll back finishes only as the looper runs.
        waitFor(() -> main.scrollView.getScrollY() == 0, 5);
        assertList(main, "Bağlantılar", "Son bağlantılar", "Ofis · 333333333333", "Ev · 222222222222", "444444444444", "111111111111");
        click(main, "Ayarlar");
        View settings = find(main.scrollView, "Ayarlar · Dosya / İzin / Lisans");
        // The settings row must be scrolled into view as well as open its menu; the eight titles
        // below fix the menu's order.
        waitFor(() -> main.scrollView.getScrollY() > 0 && settings.getLocalVisibleRect(new Rect()), 5);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ShadowPopupMenu.getLatestPopupMenu().getMenu().size(); i++) titles.add(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(i).getTitle().toString());
        assertEquals(List.of("Dosya gönder", "Aktarıma devam", "Dokunma iznini aç", "Lisans ve süreli izinler", "Ek seçenekleri gizle",
            "Paylaşımı durdur", "Güncellemeler", "Hakkında"), titles);
    }

    // The public settings fetched in the background reveal the support button and fill the update banner.
    @Test public void publicSettingsShowSupportAndUpdateBanner() {
        MainActivity main = main();
        View support = find(main.scrollView, "Bana bir kahve al ☕");
        waitFor(() -> support.getVisibility() == View.VISIBLE, 20);
        support.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app-host.example/aynaremote/support", view.getDataString());
        // A second screen shows the banner text.
        assertTrue(shows(main(), "Yeni sürüm yakında"));
    }

    @Test public void closedMainScreenStopsItsStatusTickAndPolling() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.pause().stop().destroy().get();
        // A marker value: if any tick were still scheduled after destroy and touched this field
        // during two seconds of looper time, the equality below would fail.
        main.lastUpdateCheck = -60_000L;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(-60_000L, main.lastUpdateCheck);
        assertTrue(main.backgroundExecutor.isShutdown());
    }

    @Test public void privacyAndAboutDialogs() {
        MainActivity main = main();
        ((View) find(main.scrollView, "Güvenli ve özel").getParent()).performClick();
        assertEquals("Güvenli bağlantı", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        menu(main, "Hakkında");
        assertEquals("Ayna Remote hakkında", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        menu(main, "Dosya gönder");
        // Sending a file before sharing only shows a toast.
        assertEquals("Önce ekranı paylaşın", ShadowToast.getTextOfLatestToast());
    }

    // Also: a timed allow without a pending request is refused.
    @Test public void adminPanelOpensTouchSettingsAndHides() {
        MainActivity main = main();
        // Both the menu item and the panel button open the system accessibility settings.
        menu(main, "Dokunma iznini aç");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        menu(main, "Lisans ve süreli izinler");
        assertTrue(main.adminPanel.isShown());
        click(main, "Dokunma iznini aç");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // Seven with no incoming request is refused by a toast.
        main.durationInput.setText("7");
        click(main, "Belirlenen süre boyunca izin ver");
        assertEquals("Bekleyen bağlantı isteği yok", ShadowToast.getTextOfLatestToast());
        menu(main, "Ek seçenekleri gizle");
        assertEquals(View.GONE, main.adminPanel.getVisibility());
    }

    /**
     * commit writes synchronously, so a screen built or a dialog opened right after reads these
     * entries.
     */
    static void seed() { app().getSharedPreferences("devices", Context.MODE_PRIVATE).edit().putString("entries", ENTRIES).commit(); }

    static boolean shows(MainActivity activity, String text) { return find(activity.getWindow().getDecorView(), text) != null; }

    static void assertViewer(MainActivity main, String room) {
        // Consumes the next started activity, so each call checks a fresh launch.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(room, intent.getStringExtra("room"));
        assertTrue(intent.getBooleanExtra("connect", false));
    }

    static void assertList(MainActivity main, String button, String title, String... items) {
        click(main, button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        String[] shown = new String[shadowOf(dialog).getItems().length];
        for (int i = 0; i < shown.length; i++) shown[i] = shadowOf(dialog).getItems()[i].toString();
        // Items must match exactly and in order.
        assertArrayEquals(items, shown);
    }

    /**
     * The save dialog's custom view is the name field itself.
     */
    static EditText nameField() { return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(); }

    /** Types the name into the open save dialog with this title and taps "Kaydet". */
    static void nameDialog(String title, String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        nameField().setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the stored name reach the list before the caller looks for its label.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The tests that use it have a single saved device, so there is only one options button to
     * find.
     */
    static void options(MainActivity main, String item) { click(main, "Cihaz seçenekleri"); menuItem(item); }

    /**
     * Opens the settings popup from its row in the scroll view and taps the item.
     */
    static void menu(MainActivity main, String item) { click(main, "Ayarlar · Dosya / İzin / Lisans"); menuItem(item); }
}
