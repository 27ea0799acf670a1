package cn.cytarex.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;

import stubs.PcReceiver;

public class ScanTest extends AppTest {

    private static final String EAN = "6901234567892";
    private PcReceiver pc;

    @After
    public void stopReceiver() throws Exception {
        if (pc != null) pc.server.close();
    }

    /** 主界面保存的 WiFi 设置，接收器在本机。 */
    private ScanActivity screen(boolean withIp) throws Exception {
        pc = new PcReceiver(0);
        new Thread(pc).start();
        app.getSharedPreferences("btscanner", 0).edit().putBoolean("netmode", true)
                .putString("ip", withIp ? "127.0.0.1" : "")
                .putString("port", String.valueOf(pc.server.getLocalPort())).commit();
        return Robolectric.buildActivity(ScanActivity.class).setup().get();
    }

    @Test
    public void decodesOnlyTheOneDimensionalFormats() throws Exception {
        ScanActivity s = screen(true);
        assertTrue(show(s, EAN, BarcodeFormat.EAN_13));
        assertTrue(show(s, "AB-1234", BarcodeFormat.CODE_128));
        assertFalse(show(s, "AB-1234", BarcodeFormat.QR_CODE));
    }

    @Test
    public void secondMatchingReadSendsOnceToTheComputer() throws Exception {
        ScanActivity s = screen(true);
        show(s, "12345", BarcodeFormat.CODE_128);
        assertEquals("请对准条码", text(s, R.id.scanStatus));
        show(s, EAN, BarcodeFormat.EAN_13);
        assertEquals("识别中：" + EAN + "（请对准条码）", text(s, R.id.scanStatus));
        show(s, EAN, BarcodeFormat.EAN_13);
        waitFor(() -> text(s, R.id.scanStatus).equals("已发送：" + EAN));
        assertEquals(EAN, pc.received.poll(5, TimeUnit.SECONDS));
        show(s, EAN, BarcodeFormat.EAN_13);
        show(s, EAN, BarcodeFormat.EAN_13);
        assertNull(pc.received.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(9, License.get(app).remainingToday());
    }

    @Test
    public void readsFartherApartThan1500msStartOver() throws Exception {
        ScanActivity s = screen(true);
        show(s, EAN, BarcodeFormat.EAN_13);
        Thread.sleep(1600);
        show(s, EAN, BarcodeFormat.EAN_13);
        assertEquals("识别中：" + EAN + "（请对准条码）", text(s, R.id.scanStatus));
    }

    @Test
    public void noSavedIpIsSaid() throws Exception {
        ScanActivity s = screen(false);
        show(s, EAN, BarcodeFormat.EAN_13);
        show(s, EAN, BarcodeFormat.EAN_13);
        assertEquals("未设置电脑IP，请回主界面填写", text(s, R.id.scanStatus));
    }

    @Test
    public void outOfQuotaOffersTheUpgrade() throws Exception {
        for (int i = 0; i < License.FREE_PER_DAY; i++) License.get(app).consume(app);
        ScanActivity s = screen(true);
        show(s, EAN, BarcodeFormat.EAN_13);
        show(s, EAN, BarcodeFormat.EAN_13);
        assertEquals("今日免费 10 次已用完，请升级专业版", text(s, R.id.scanStatus));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(pc.received.poll(300, TimeUnit.MILLISECONDS));
    }
}
