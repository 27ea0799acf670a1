package cn.cytarex.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import stubs.PcReceiver;

public class MainActivityTest extends AppTest {

    private PcReceiver pc;

    @After
    public void stopReceiver() throws Exception {
        if (pc != null) pc.server.close();
    }

    private MainActivity withReceiver() throws Exception {
        pc = new PcReceiver(0);
        new Thread(pc).start();
        MainActivity a = launch();
        ((EditText) a.findViewById(R.id.etIp)).setText("127.0.0.1");
        ((EditText) a.findViewById(R.id.etPort)).setText(String.valueOf(pc.server.getLocalPort()));
        return a;
    }

    @Test
    public void startsInWifiModeWithItsPanel() {
        MainActivity a = launch();
        assertTrue(a.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        assertNotNull(a.getSupportActionBar());
        assertEquals("WiFi模式：条码经网络发到电脑", text(a, R.id.statusText));
        assertEquals(View.VISIBLE, a.findViewById(R.id.panelWifi).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.panelBt).getVisibility());
        assertEquals("免费版：今日剩余 10 次（每天 10 次）", text(a, R.id.licText));
    }

    @Test
    public void modeSwitchIsRemembered() {
        MainActivity a = launch();
        click(a, R.id.btnTabBt);
        assertEquals(View.VISIBLE, a.findViewById(R.id.panelBt).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.panelWifi).getVisibility());
        MainActivity again = launch();
        assertEquals("蓝牙模式：手机当蓝牙键盘", text(again, R.id.statusText));
        click(again, R.id.btnTabWifi);
        assertEquals(View.VISIBLE, again.findViewById(R.id.panelWifi).getVisibility());
    }

    @Test
    public void addressIsSavedAsTypedAndRestored() {
        MainActivity a = launch();
        assertEquals("8765", text(a, R.id.etPort));
        ((EditText) a.findViewById(R.id.etIp)).setText("127.0.0.1");
        ((EditText) a.findViewById(R.id.etPort)).setText("9000");
        MainActivity again = launch();
        assertEquals("127.0.0.1", text(again, R.id.etIp));
        assertEquals("9000", text(again, R.id.etPort));
    }

    @Test
    public void downloadOpensTheBrowser() {
        MainActivity a = launch();
        click(a, R.id.btnDownloadPc);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertTrue(it.getDataString().endsWith(".exe"));
    }

    @Test
    public void testConnectionPingsTheReceiver() throws Exception {
        MainActivity a = launch();
        click(a, R.id.btnTestNet);
        assertEquals("请先填写电脑IP", ShadowToast.getTextOfLatestToast());

        a = withReceiver();
        MainActivity shown = a;
        click(a, R.id.btnTestNet);
        waitFor(() -> text(shown, R.id.statusText).equals("电脑接收器连接正常"));
        assertEquals(PcReceiver.PING, pc.received.poll(5, TimeUnit.SECONDS));

        pc.server.close();
        click(a, R.id.btnTestNet);
        waitFor(() -> text(shown, R.id.statusText).startsWith("发送失败："));
    }

    @Test
    public void manualSendReachesTheReceiver() throws Exception {
        MainActivity a = withReceiver();
        click(a, R.id.btnSend);
        ((EditText) a.findViewById(R.id.manualInput)).setText(" 6901234567892 ");
        click(a, R.id.btnSend);
        waitFor(() -> text(a, R.id.statusText).equals("已发送到电脑：6901234567892"));
        assertEquals("6901234567892", pc.received.poll(5, TimeUnit.SECONDS));
        assertNull(pc.received.poll());
    }

    @Test
    public void scanAsksForTheCameraFirst() {
        MainActivity a = launch();
        answerPermissions(a, false);
        click(a, R.id.btnScanWifi);
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(a, false);
        assertEquals("需要相机权限才能扫码", ShadowToast.getTextOfLatestToast());
        assertFalse(started(a, ScanActivity.class));

        click(a, R.id.btnScanWifi);
        answerPermissions(a, true);
        assertTrue(started(a, ScanActivity.class));
    }
}
