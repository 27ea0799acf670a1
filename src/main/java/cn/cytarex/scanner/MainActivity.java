/*
 * Main screen that sends barcodes to a computer in one of two remembered modes. Network mode sends
 * each code over TCP through NetSender to the IP and port typed here; Bluetooth mode passes it to
 * the HidKeyboard singleton once a computer is connected. The scan button goes through startScan,
 * which checks the mode's connection and the camera permission before opening ScanActivity. Typed
 * text goes through sendCode, which routes it by mode. Mode, IP and port live in the btscanner
 * preferences, and onResume refreshes the licence line after a server sync.
 */
package cn.cytarex.scanner;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 主界面：双模式（网络接收器 / 蓝牙键盘），模式可记忆切换；
 * 无论哪种模式都能扫码或手动输入。
 */
public class MainActivity extends AppCompatActivity implements HidKeyboard.Listener {

    /**
     * Request codes that tie permission and activity results back to the step that asked; only
     * REQ_CAMERA and REQ_ENABLE_BT are acted on when results arrive.
     */
    private static final int REQ_PERMS = 1001;
    private static final int REQ_ENABLE_BT = 1002;
    private static final int REQ_DISCOVERABLE = 1003;
    private static final int REQ_CAMERA = 1004;

    private TextView statusText, deviceText;
    private EditText manualInput;
    private BluetoothAdapter adapter;

    // 模式
    private boolean netMode = true; // true=网络接收器，false=蓝牙键盘
    /**
     * Containers shown one at a time by applyMode according to netMode.
     */
    private View panelWifi, panelBt;

    // WiFi 配置输入框
    private EditText etIp, etPort;
    private TextView licText;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);

        statusText = findViewById(R.id.statusText);
        deviceText = findViewById(R.id.deviceText);
        manualInput = findViewById(R.id.manualInput);
        etIp = findViewById(R.id.etIp);
        etPort = findViewById(R.id.etPort);
        panelWifi = findViewById(R.id.panelWifi);
        panelBt = findViewById(R.id.panelBt);

        // Loading runs before the text watchers are attached. With watchers in place, setting the
        // IP and port text would call saveCfg while netMode still held its default true,
        // overwriting a saved Bluetooth choice.
        loadCfg();

        // 模式切换（记忆）
        findViewById(R.id.btnTabWifi).setOnClickListener(v -> {
            // Each tab updates the panels and persists the choice at once, so the app reopens in
            // the last mode.
            netMode = true; applyMode(); saveCfg();
        });
        findViewById(R.id.btnTabBt).setOnClickListener(v -> {
            netMode = false; applyMode(); saveCfg();
        });
        findViewById(R.id.btnDownloadPc).setOnClickListener(v -> openDownload());
        findViewById(R.id.btnScanWifi).setOnClickListener(v -> startScan());

        // Shows the panel for the mode just loaded.
        applyMode();

        // 配置变化自动保存
        TextWatcher tw = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Saves on every keystroke in either field, so the latest IP and port are stored
            // without a save button.
            public void onTextChanged(CharSequence s, int start, int before, int count) { saveCfg(); }
            public void afterTextChanged(Editable s) {}
        };
        etIp.addTextChangedListener(tw);
        etPort.addTextChangedListener(tw);

        BluetoothManager bm = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // adapter stays null on devices without Bluetooth; each method that uses it checks for
        // null first.
        adapter = bm != null ? bm.getAdapter() : null;

        findViewById(R.id.btnEnable).setOnClickListener(v -> ensureBtAndOpen());
        findViewById(R.id.btnDiscover).setOnClickListener(v -> ensureBtAndDiscover());
        findViewById(R.id.btnConnect).setOnClickListener(v -> showConnectDialog());
        findViewById(R.id.btnScan).setOnClickListener(v -> startScan());
        findViewById(R.id.btnSend).setOnClickListener(v -> sendManual());
        findViewById(R.id.btnTestNet).setOnClickListener(v -> testNet());

        // 授权
        licText = findViewById(R.id.licText);
        findViewById(R.id.btnUpgrade).setOnClickListener(v -> UpgradeUi.show(this, licText));

        // 关闭扫码枪模式
        findViewById(R.id.btnDisable).setOnClickListener(v -> disableScannerMode());

        // Registers this activity for the HidKeyboard status, connection and registration
        // callbacks at the end of the class.
        HidKeyboard.get(this).setListener(this);
        requestPermissions();
    }

    private void requestPermissions() {
        List<String> need = new ArrayList<>();
        // On Android 12 (API 31) and later the Bluetooth connect, scan and advertise permissions
        // are runtime grants; on older versions only the camera is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            need.add(Manifest.permission.BLUETOOTH_CONNECT);
            need.add(Manifest.permission.BLUETOOTH_SCAN);
            need.add(Manifest.permission.BLUETOOTH_ADVERTISE);
        }
        need.add(Manifest.permission.CAMERA);
        List<String> lack = new ArrayList<>();
        for (String p : need) if (ActivityCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) lack.add(p);
        // Only missing permissions are requested, so no dialog appears when all are granted; the
        // result of this request is not acted on.
        if (!lack.isEmpty()) ActivityCompat.requestPermissions(this, lack.toArray(new String[0]), REQ_PERMS);
    }

    private void ensureBtAndOpen() {
        if (adapter == null) { toast("此手机不支持蓝牙"); return; }
        // On API 31+ the connect permission is checked before any adapter call and, if missing,
        // requested again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
            toast("请先允许「附近的设备」权限");
            requestPermissions();
            return;
        }
        // When Bluetooth is off, the system enable dialog is launched; onActivityResult then opens
        // the HID keyboard instead of re-running this method.
        if (!adapter.isEnabled()) { startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQ_ENABLE_BT); return; }
        // Shows whatever status string enableScannerMode returns.
        toast(HidKeyboard.get(this).enableScannerMode());
    }

    /** 关闭扫码枪模式，手机蓝牙名恢复。 */
    private void disableScannerMode() {
        HidKeyboard.get(this).disableScannerMode();
        statusText.setText("已关闭扫码枪模式（手机蓝牙名已恢复）");
        toast("已关闭扫码枪模式");
    }

    private void ensureBtAndDiscover() {
        if (adapter == null) { toast("此手机不支持蓝牙"); return; }
        if (!adapter.isEnabled()) { toast("请先开启蓝牙"); return; }
        Intent it = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // Asks the system for 300 seconds of discoverability so the computer can find the phone;
        // the result code is not handled.
        it.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        startActivityForResult(it, REQ_DISCOVERABLE);
    }

    private void makeDiscoverable() {
        if (adapter == null) { toast("此设备不支持蓝牙"); return; }
        Intent it = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        it.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        startActivityForResult(it, REQ_DISCOVERABLE);
    }

    @SuppressWarnings("MissingPermission")
    private void showConnectDialog() {
        if (adapter == null) { toast("此设备不支持蓝牙"); return; }
        Set<BluetoothDevice> bonded;
        // On API 31+, reading bonded devices without the connect permission throws
        // SecurityException, which is turned into a prompt to grant it again.
        try { bonded = adapter.getBondedDevices(); } catch (SecurityException e) {
            toast("缺少蓝牙权限，请重新打开应用授权"); return; }
        if (bonded == null || bonded.isEmpty()) { toast("没有已配对的设备，请先在系统蓝牙里配对电脑"); return; }
        // Copying the set to a list fixes an order, so the dialog index maps back to the same
        // device.
        final List<BluetoothDevice> list = new ArrayList<>(bonded);
        String[] names = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            BluetoothDevice d = list.get(i);
            String nm; try { nm = d.getName(); } catch (Exception e) { nm = null; }
            // Each row shows the name, or the address when the name is unavailable, followed by
            // the address on a second line.
            names[i] = (nm == null ? d.getAddress() : nm) + "\n" + d.getAddress();
        }
        new AlertDialog.Builder(this).setTitle("选择要连接的电脑")
                .setItems(names, (d, which) -> HidKeyboard.get(this).connect(list.get(which)))
                .setNegativeButton("取消", null).show();
    }

    // ---- 配置持久化 ----

    private android.content.SharedPreferences prefs() {
        return getSharedPreferences("btscanner", MODE_PRIVATE);
    }

    private boolean isNetMode() { return netMode; }

    private void applyMode() {
        if (panelWifi != null) panelWifi.setVisibility(netMode ? View.VISIBLE : View.GONE);
        if (panelBt != null) panelBt.setVisibility(netMode ? View.GONE : View.VISIBLE);
        statusText.setText(netMode ? "WiFi模式：条码经网络发到电脑" : "蓝牙模式：手机当蓝牙键盘");
    }

    private void openDownload() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://scanner.vendor.example/dl/BtScannerReceiver.exe")));
        } catch (Exception e) { toast("打开浏览器失败：" + e.getMessage()); }
    }

    private String cfgIp() { return etIp.getText().toString().trim(); }
    /**
     * Empty or non-numeric port text falls back to 8765, the same default loadCfg puts in the
     * field.
     */
    private int cfgPort() {
        try { return Integer.parseInt(etPort.getText().toString().trim()); }
        catch (Exception e) { return 8765; }
    }

    private void saveCfg() {
        // The raw port text is stored rather than cfgPort(), so whatever the user typed is
        // restored as typed.
        prefs().edit()
                .putString("ip", cfgIp())
                .putString("port", etPort.getText().toString().trim())
                .putBoolean("netmode", netMode)
                .apply();
    }

    private void loadCfg() {
        android.content.SharedPreferences p = prefs();
        etIp.setText(p.getString("ip", ""));
        etPort.setText(p.getString("port", "8765"));
        // Defaults to network mode on first launch.
        netMode = p.getBoolean("netmode", true);
    }

    private void testNet() {
        if (cfgIp().isEmpty()) { toast("请先填写电脑IP"); return; }
        statusText.setText("正在测试连接…");
        // Sends the literal line ##PING through the normal send path, so success only means a TCP
        // connect and write worked.
        NetSender.send(cfgIp(), cfgPort(), "##PING", new NetSender.Callback() {
            @Override public void onResult(boolean ok, String msg) {
                toast(ok ? "连接成功！电脑接收器正常" : msg);
                statusText.setText(ok ? "电脑接收器连接正常" : msg);
            }
        });
    }

    private void startScan() {
        // Bluetooth mode refuses to scan until a computer is connected; network mode does not
        // check the IP here.
        if (!isNetMode()) {
            HidKeyboard h = HidKeyboard.get();
            if (h == null || !h.isConnected()) {
                toast("请先连接电脑（第③步），或打开上面的网络模式"); return;
            }
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Records that the permission dialog came from a scan, so onRequestPermissionsResult
            // can retry it.
            pendingScan = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
            return;
        }
        startActivity(new Intent(this, ScanActivity.class));
    }

    private boolean pendingScan = false;

    private void sendManual() {
        String code = manualInput.getText().toString().trim();
        // Blank input is ignored; the field is cleared before sending, so the next code can be
        // typed while the send runs.
        if (code.isEmpty()) return;
        manualInput.setText("");
        sendCode(code);
    }

    /** 统一发送：按模式走网络 或 蓝牙键盘。 */
    private void sendCode(String code) {
        // Network sends are asynchronous and report in both status and toast; the Bluetooth path
        // calls sendBarcode directly, with no result shown here.
        if (isNetMode()) {
            if (cfgIp().isEmpty()) { toast("请先填写电脑IP"); return; }
            NetSender.send(cfgIp(), cfgPort(), code, new NetSender.Callback() {
                @Override public void onResult(boolean ok, String msg) {
                    statusText.setText(msg); toast(msg);
                }
            });
            return;
        }
        HidKeyboard h = HidKeyboard.get();
        if (h == null || !h.isConnected()) { toast("请先连接电脑（第③步）"); return; }
        h.sendBarcode(code);
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, @NonNull String[] perms, @NonNull int[] results) {
        super.onRequestPermissionsResult(reqCode, perms, results);
        // pendingScan makes only a camera request started by startScan trigger a retry; the retry
        // re-runs every check in startScan.
        if (reqCode == REQ_CAMERA && pendingScan) {
            pendingScan = false;
            // results[0] is the camera grant because that request asked for a single permission.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                toast("需要相机权限才能扫码");
            }
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_ENABLE_BT) {
            // Opens the HID keyboard only if Bluetooth is actually on; a declined enable dialog
            // does nothing.
            if (adapter != null && adapter.isEnabled()) HidKeyboard.get(this).open();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the cached state immediately, then refreshes again once the sync reply has been
        // applied to the preferences.
        updateLicText();
        // 回到前台：上报用量，并取权威授权状态
        License.get(this).sync(this, new License.Cb() {
            // Runs on the main thread after wrap's apply, whether or not the sync succeeded.
            @Override public void onDone(boolean ok, org.json.JSONObject j) { updateLicText(); }
        });
    }

    private void updateLicText() {
        if (licText == null) return;
        License lic = License.get(this);
        if (lic.isLicensed()) {
            licText.setText("专业版：已解锁，不限扫码次数");
        } else {
            licText.setText("免费版：今日剩余 " + lic.remainingToday()
                    + " 次（每天 " + License.FREE_PER_DAY + " 次）");
        }
    }

    // ---- HidKeyboard.Listener（蓝牙模式回调） ----

    @Override public void onStatus(String msg) { statusText.setText(msg); }

    @Override
    public void onConnected(BluetoothDevice device) {
        String name = null;
        try { name = device.getName(); } catch (Exception ignored) {}
        // Falls back to the address when the name cannot be read.
        deviceText.setText("已连接：" + (name == null ? device.getAddress() : name));
    }

    @Override public void onDisconnected() { deviceText.setText("未连接电脑"); }

    @Override
    public void onRegistered(boolean success) {
        // A failed registration leaves the current status text unchanged.
        if (success) statusText.setText("蓝牙键盘已就绪，可连接电脑");
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
