package cn.cytarex.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.HidHost;

public class BluetoothTest extends AppTest {

    private HidHost pc;

    @Before
    public void phone() throws Exception {
        pc = new HidHost(app);
        pc.adapter.setName("我的手机");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(pc.adapter).setEnabled(true);
    }

    /** 主界面：切到蓝牙模式，①开启扫码枪模式，③连接已配对的电脑。 */
    private MainActivity connected() {
        pc.pair("00:11:22:33:44:55", "办公电脑");
        MainActivity a = launch();
        click(a, R.id.btnTabBt);
        click(a, R.id.btnEnable);
        click(a, R.id.btnConnect);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        return a;
    }

    @Test
    public void enableRequestThenRegisters() {
        shadowOf(pc.adapter).setEnabled(false);
        MainActivity a = launch();
        click(a, R.id.btnEnable);
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
        shadowOf(pc.adapter).setEnabled(true);
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, null);
        idle();
        assertEquals("蓝牙键盘已就绪，可连接电脑", text(a, R.id.statusText));
    }

    @Test
    public void scannerModeRenamesThePhoneAndOffRestoresIt() {
        MainActivity a = launch();
        click(a, R.id.btnEnable);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("扫码枪模式已开启"));
        assertEquals("扫码枪键盘", pc.adapter.getName());
        assertEquals("蓝牙键盘已就绪，可连接电脑", text(a, R.id.statusText));
        click(a, R.id.btnDisable);
        assertEquals("我的手机", pc.adapter.getName());
        assertEquals("已关闭扫码枪模式（手机蓝牙名已恢复）", text(a, R.id.statusText));
    }

    @Test
    public void scannerModeNeedsNearbyDevicesPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        click(launch(), R.id.btnEnable);
        assertEquals("请先允许「附近的设备」权限", ShadowToast.getTextOfLatestToast());
        assertEquals("我的手机", pc.adapter.getName());
    }

    @Test
    public void discoverableFor300Seconds() {
        MainActivity a = launch();
        click(a, R.id.btnDiscover);
        Intent it = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, it.getAction());
        assertEquals(300, it.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    }

    @Test
    public void connectDialogListsPairedComputers() throws Exception {
        click(launch(), R.id.btnConnect);
        assertEquals("没有已配对的设备，请先在系统蓝牙里配对电脑", ShadowToast.getTextOfLatestToast());

        MainActivity a = connected();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("办公电脑\n00:11:22:33:44:55", shadowOf(d).getItems()[0].toString());
        assertEquals("已连接：办公电脑", text(a, R.id.deviceText));
        pc.disconnectFromComputer();
        idle();
        assertEquals("未连接电脑", text(a, R.id.deviceText));
    }

    @Test
    public void manualSendTypesOnTheComputer() {
        MainActivity a = launch();
        click(a, R.id.btnTabBt);
        ((EditText) a.findViewById(R.id.manualInput)).setText("123456");
        click(a, R.id.btnSend);
        assertEquals("请先连接电脑（第③步）", ShadowToast.getTextOfLatestToast());

        a = connected();
        ((EditText) a.findViewById(R.id.manualInput)).setText("AB-12c");
        click(a, R.id.btnSend);
        assertEquals("AB-12c\n", pc.typed.toString());
    }

    @Test
    public void scanNeedsAConnectedComputer() {
        MainActivity a = launch();
        click(a, R.id.btnTabBt);
        click(a, R.id.btnScan);
        assertEquals("请先连接电脑（第③步），或打开上面的网络模式", ShadowToast.getTextOfLatestToast());
        assertFalse(started(a, ScanActivity.class));
    }

    @Test
    public void scanScreenTypesCodesAndReconnects() throws Exception {
        connected();
        ScanActivity s = Robolectric.buildActivity(ScanActivity.class).setup().get();
        pc.disconnectFromComputer();
        idle();
        assertEquals("与电脑的连接已断开", text(s, R.id.scanStatus));
        show(s, "6901234567892", BarcodeFormat.EAN_13);
        show(s, "6901234567892", BarcodeFormat.EAN_13);
        assertEquals("未连接电脑，无法发送：6901234567892", text(s, R.id.scanStatus));

        click(s, R.id.btnReconnect);
        assertEquals("正在连接：00:11:22:33:44:55", text(s, R.id.scanStatus));
        show(s, "AB-1234", BarcodeFormat.CODE_128);
        show(s, "AB-1234", BarcodeFormat.CODE_128);
        assertEquals("AB-1234\n", pc.typed.toString());
    }

    @Test
    public void keyReportsTypeWhatTheyCarry() {
        MainActivity a = connected();
        HidKeyboard.get().sendBarcode("aZ09 #/é");
        assertEquals("aZ09 #/\n", pc.typed.toString());
        idle();
        assertEquals("无法输入字符：é", text(a, R.id.statusText));
    }
}
