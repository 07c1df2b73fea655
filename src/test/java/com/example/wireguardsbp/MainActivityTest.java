/*
 * Robolectric tests drive MainActivity against an ApiServerStub HTTP server started on its default
 * port for each test, with ShadowGoBackend recording the tunnel config that is brought up. Tests
 * seed or read LocalStore, build the activity and poll with waitUntil, because Retrofit callbacks
 * arrive asynchronously. Service intents captured from the shadow application are passed to
 * TestSupport.startService so the tunnel service acts on them. @After stops the server and the
 * tunnel so no state reaches the next test.
 */
package com.example.wireguardsbp;

import static com.example.wireguardsbp.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.wireguardsbp.storage.LocalStore;
import com.example.wireguardsbp.ui.SnowfallView;
import com.example.wireguardsbp.vpn.WgTunnelService;

import apistub.ApiServerStub;
import devicestub.ShadowGoBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Seeds and reads the same stored state that the activity's own LocalStore sees; the tests
     * rely on this.
     */
    private final LocalStore store = new LocalStore(app);
    private ApiServerStub server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new ApiServerStub(ApiServerStub.DEFAULT_PORT);
        server.start();
        // Cleared so upConfig reflects only this test's tunnel.
        ShadowGoBackend.reset();
    }

    @After
    public void stopServerAndTunnel() {
        server.stop();
        TestSupport.disconnect();
    }

    @Test
    public void opensWithItsLayout() {
        // A saved profile keeps the profile dialog from opening over the layout.
        store.saveClientProfile("Анна", "+79001234567");
        start();
        assertEquals("Не подключено", text(R.id.statusText));
        assertEquals("Подключить", text(R.id.connectButton));
        assertTrue(activity.findViewById(R.id.snowfallView) instanceof SnowfallView);
    }

    @Test
    public void firstStartAsksTheProfileAndARestoredOneKeepsTheEarlierId() {
        start();
        fillProfile("", "");
        assertEquals("Укажите имя и телефон", ShadowToast.getTextOfLatestToast());
        fillProfile("Анна", "+79001234567");
        String firstId = store.userId();
        // Waits until the server has stored the phone; the second profile is matched against it.
        waitUntil(() -> "+79001234567".equals(server.client(firstId).phone));

        // The app is installed anew: a new id, and the same phone brings the earlier one back.
        app.getSharedPreferences("wireguard_sbp", Context.MODE_PRIVATE).edit().clear().commit();
        start();
        assertNotEquals(firstId, store.userId());
        fillProfile("Анна", "+79001234567");
        waitUntil(() -> firstId.equals(store.userId()));
        assertTrue(store.hasClientProfile());
    }

    @Test
    public void showsTheSubscriptionRefreshesItAndKeepsTheExpiryOffline() {
        ApiServerStub.Client client = paidClient(30);
        client.testMode = true;
        client.rxBytes = 5_000_000;
        client.txBytes = 1_000_000;
        startAndLoad();
        // The server reports 30 days left, computed from paidUntil.
        assertEquals("Подписка до " + LocalDate.now().plusDays(30) + ", осталось дней: 30", text(R.id.subscriptionText));
        // The total shown is rx plus tx: 5_000_000 + 1_000_000 = 6_000_000.
        assertEquals("Трафик: " + size(6_000_000) + " из " + size(107_374_182_400L)
                + " (↓ " + size(5_000_000) + ", ↑ " + size(1_000_000) + ")", text(R.id.trafficText));
        assertTrue(text(R.id.pingText).matches("Пинг: \\d+ мс"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.testModeText).getVisibility());
        assertEquals("Оплатить 299 ₽ / месяц", text(R.id.payButton));
        assertEquals("Сервер: Нидерланды", text(R.id.serverButton));

        // The server-side date moves, and the refresh button reloads it.
        client.paidUntil = LocalDate.now().plusDays(60);
        activity.findViewById(R.id.refreshButton).performClick();
        waitUntil(() -> text(R.id.subscriptionText).endsWith("осталось дней: 60"));

        // With the server stopped, the refresh takes the offline path, which shows the 60-day date
        // saved by the previous load.
        server.stop();
        activity.findViewById(R.id.refreshButton).performClick();
        waitUntil(() -> text(R.id.subscriptionText).equals(
                "Подписка до " + LocalDate.now().plusDays(60) + " (нет связи с сервером)"));
        assertEquals("Пинг: нет данных", text(R.id.pingText));
    }

    @Test
    public void savesTheDirectAppRules() {
        startAndLoad();
        waitUntil(() -> store.autoPackages().length > 0);
        // Packages are kept in the order the server sends them.
        assertArrayEquals(new String[]{"ru.sberbankmobile", "ru.yandex.yandexmaps", "com.vkontakte.android"}, store.autoPackages());
    }

    @Test
    public void changesTheServerAndReconnects() {
        paidClient(30);
        startAndLoad();
        connect();
        pickServer(1);
        waitUntil(() -> text(R.id.serverButton).equals("Сервер: Германия"));
        assertEquals("de", store.selectedServerId());

        // connect() already consumed the connect intent, so the next started service is the
        // reconnect.
        Intent reconnect = shadowOf(app).getNextStartedService();
        assertEquals(WgTunnelService.ACTION_RECONNECT, reconnect.getAction());
        TestSupport.startService(reconnect);
        assertEquals("127.0.0.1:51821", ShadowGoBackend.upConfig().getPeers().get(0).getEndpoint().get().toString());
    }

    @Test
    public void aServerWithoutConfigGivesAToast() {
        startAndLoad();
        pickServer(1);
        waitUntil(() -> "Для этого сервера нет настроек VPN".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void appModeIsSavedShownAndReconnects() {
        paidClient(30);
        startAndLoad();
        connect();
        activity.findViewById(R.id.allAppsModeButton).performClick();
        assertEquals("all", store.vpnMode());
        assertEquals(R.drawable.mode_button_selected, backgroundOf(R.id.allAppsModeButton));
        assertEquals(R.drawable.mode_button_normal, backgroundOf(R.id.blockedAppsModeButton));
        Intent reconnect = shadowOf(app).getNextStartedService();
        assertEquals(WgTunnelService.ACTION_RECONNECT, reconnect.getAction());
        assertEquals("all", reconnect.getStringExtra(WgTunnelService.EXTRA_MODE));
    }

    @Test
    public void connectsAndDisconnectsThroughTheService() throws Exception {
        paidClient(30);
        startAndLoad();
        // Waits for the app rules so the connect intent carries a non-empty package list.
        waitUntil(() -> store.autoPackages().length > 0);
        Intent intent = connect();
        // With no mode saved, the default sent is MODE_BLOCKED.
        assertEquals(WgTunnelService.MODE_BLOCKED, intent.getStringExtra(WgTunnelService.EXTRA_MODE));
        assertArrayEquals(store.autoPackages(), intent.getStringArrayExtra(WgTunnelService.EXTRA_PACKAGES));
        assertEquals(store.wireGuardConfig(), intent.getStringExtra(WgTunnelService.EXTRA_CONFIG));
        assertEquals("Подключено", text(R.id.statusText));
        assertEquals("Отключить", text(R.id.connectButton));
        assertTrue(ShadowGoBackend.upConfig().toWgQuickString().contains("Endpoint = 127.0.0.1:51820"));

        // A second click while connected sends the disconnect intent, which is then run.
        activity.findViewById(R.id.connectButton).performClick();
        TestSupport.startService(shadowOf(app).getNextStartedService());
        assertEquals("Не подключено", text(R.id.statusText));
        assertEquals("Подключить", text(R.id.connectButton));
    }

    @Test
    public void connectWithoutConfigGivesAToast() {
        startAndLoad();
        activity.findViewById(R.id.connectButton).performClick();
        assertEquals("Нет настроек VPN: оплатите подписку", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payOpensThePaymentPage() throws Exception {
        startAndLoad();
        activity.findViewById(R.id.payButton).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Fetches the payment page from the server to check that it is for the unpaid price.
        try (InputStream input = new URL(page.getDataString()).openStream()) {
            String html = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("299") && html.contains("not paid"));
        }
    }

    @Test
    public void opensSupportAndWhatsapp() {
        startAndLoad();
        activity.findViewById(R.id.supportButton).performClick();
        assertEquals(SupportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // No launcher is registered yet, so the first click shows a toast.
        activity.findViewById(R.id.whatsappButton).performClick();
        assertEquals("WhatsApp не установлен", ShadowToast.getTextOfLatestToast());
        ResolveInfo whatsapp = new ResolveInfo();
        whatsapp.activityInfo = new ActivityInfo();
        whatsapp.activityInfo.packageName = "com.whatsapp";
        whatsapp.activityInfo.name = "com.whatsapp.Main";
        // Registers a launcher activity for the package, so getLaunchIntentForPackage finds it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.whatsapp"), whatsapp);
        activity.findViewById(R.id.whatsappButton).performClick();
        assertEquals("com.whatsapp", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void registersThePushToken() {
        startAndLoad();
        waitUntil(() -> server.client(store.userId()).token != null);
    }

    private ApiServerStub.Client paidClient(int days) {
        // The server's record for the store's current user id.
        ApiServerStub.Client client = server.client(store.userId());
        client.paidUntil = LocalDate.now().plusDays(days);
        return client;
    }

    private void start() {
        // setup() runs create, start and resume, so onCreate's requests start here.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void startAndLoad() {
        store.saveClientProfile("Анна", "+79001234567");
        start();
        waitUntil(() -> text(R.id.subscriptionText).startsWith("Подписка до"));
    }

    /**
     * Relies on the form's child order: the name field, then the phone. Idling the main looper
     * runs what the click queued, such as a toast and a new dialog.
     */
    private void fillProfile(String name, String phone) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText(name);
        ((EditText) form.getChildAt(1)).setText(phone);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickServer(int index) {
        // Reset so the wait sees only the server dialog, not an earlier profile dialog.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.serverButton).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    private Intent connect() {
        activity.findViewById(R.id.connectButton).performClick();
        // The user allows the app's VPN.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        // The status shows connecting before the service runs, because connect sets the flag.
        assertEquals("Подключение…", text(R.id.statusText));
        Intent intent = shadowOf(app).getNextStartedService();
        TestSupport.startService(intent);
        return intent;
    }

    private int backgroundOf(int id) {
        // Resource id of the background drawable set by showMode.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private String size(long bytes) {
        return Formatter.formatShortFileSize(activity, bytes);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
