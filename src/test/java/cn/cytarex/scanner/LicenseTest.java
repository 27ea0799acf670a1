package cn.cytarex.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.time.Duration;

import stubs.LicenseServer;

public class LicenseTest extends AppTest {

    private LicenseServer server;

    @After
    public void stopServer() {
        if (server != null) server.http.stop(0);
    }

    private MainActivity upgradeDialog(boolean serve) throws Exception {
        if (serve) server = new LicenseServer(URI.create(License.BASE).getPort());
        MainActivity a = launch();
        click(a, R.id.btnUpgrade);
        return a;
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private long count(String request) {
        return server.requests.stream().filter(r -> r.startsWith(request)).count();
    }

    @Test
    public void resumeReportsTheDayAndShowsWhatIsLeft() throws Exception {
        server = new LicenseServer(URI.create(License.BASE).getPort());
        License.get(app).consume(app);
        MainActivity a = launch();
        waitFor(() -> server.requests.stream().anyMatch(r -> r.startsWith("POST /api/dev/report")
                && r.contains("\"scans_today\":1")));
        idle();
        assertEquals("免费版：今日剩余 9 次（每天 10 次）", text(a, R.id.licText));
    }

    @Test
    public void buyOpensThePayPageAndPollsTheUnpaidOrder() throws Exception {
        MainActivity a = upgradeDialog(true);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> text(a, R.id.licText).equals("请在浏览器完成支付…"));
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertTrue(pay.getDataString().startsWith(License.BASE + "/pay?order_id="));
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return count("GET /api/order/status") >= 2;
        });
        assertEquals("请在浏览器完成支付…", text(a, R.id.licText));
        assertFalse(License.get(app).isLicensed());
    }

    @Test
    public void orderWithoutServerFails() throws Exception {
        MainActivity a = upgradeDialog(false);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> text(a, R.id.licText).equals("创建订单失败，请检查网络"));
    }

    @Test
    public void activationCodeIsRefused() throws Exception {
        MainActivity a = upgradeDialog(true);
        press(AlertDialog.BUTTON_NEUTRAL);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("abc123");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> text(a, R.id.licText).equals("OK 激活码无效"));
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("\"code\":\"ABC123\"")));
        assertFalse(License.get(app).isLicensed());
    }

    @Test
    public void tenFreeScansADayUnlessLicensed() {
        License lic = License.get(app);
        String id = lic.deviceId(app);
        for (int i = 0; i < 10; i++) assertTrue(lic.consume(app));
        assertFalse(lic.consume(app));
        assertEquals(0, lic.remainingToday());

        app.getSharedPreferences("lic", 0).edit().putString("used_date", "2000-01-01").commit();
        ReflectionHelpers.setStaticField(License.class, "I", null);
        assertEquals(10, License.get(app).remainingToday());
        assertEquals(id, License.get(app).deviceId(app));

        app.getSharedPreferences("lic", 0).edit().putBoolean("licensed", true).commit();
        assertTrue(License.get(app).consume(app));
        assertEquals(9999, License.get(app).remainingToday());
    }
}
