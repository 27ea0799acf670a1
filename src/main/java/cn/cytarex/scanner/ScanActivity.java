/*
 * Runs a continuous camera barcode scan and forwards each confirmed code either over the network
 * through NetSender or as Bluetooth keyboard input through HidKeyboard, chosen by the "netmode"
 * flag in the "btscanner" preferences. Each decode must pass a length filter, a consecutive-read
 * confirmation, a duplicate-send guard and a License quota check before it is sent; when the quota
 * check fails, UpgradeUi takes over. The activity registers itself as a HidKeyboard listener in
 * onResume and removes itself in onPause, alongside the camera resume and pause, so keyboard
 * status only reaches it while it is in the foreground.
 */
package cn.cytarex.scanner;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Arrays;
import java.util.List;

/**
 * 扫码界面（基于 ZXing）。
 *  - 识别到条码：在「网络」或「蓝牙」两种方式中发送。
 *  - 同码必须连读 2 次+ 才发送（防错码），发送后静默 2 秒防连扫。
 */
public class ScanActivity extends AppCompatActivity implements HidKeyboard.Listener {

    /**
     * Two reads of the same code count as consecutive only if the gap between them is under this
     * many milliseconds; a slower repeat restarts the count at 1.
     */
    private static final long REPEAT_WINDOW_MS = 1500;
    private static final int REQUIRED_HITS = 2;

    private DecoratedBarcodeView barcodeView;
    private TextView scanStatus;
    /**
     * Confirmation state, read and written only by the decode callback: the most recent code, when
     * it was last seen, and how many back-to-back reads it has had.
     */
    private String lastCode = "";
    private long lastTime = 0;
    private int confirmCount = 0;
    /**
     * The last code handed to a sender and when, used to drop repeats of that code within 2000 ms.
     */
    private String sentCode = "";
    private long sentTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        barcodeView = findViewById(R.id.barcode_scanner);
        scanStatus = findViewById(R.id.scanStatus);

        // 限定只识别这几种一维条码格式，二维码等其他码不识别。
        try {
            List<BarcodeFormat> fmts = Arrays.asList(
                    BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                    BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                    BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.ITF);
            barcodeView.getBarcodeView()
                    .setDecoderFactory(new DefaultDecoderFactory(fmts));
        } catch (Throwable ignored) {
            // 设置失败时静默跳过，沿用默认识别格式。
        }

        findViewById(R.id.btnReconnect).setOnClickListener(v -> {
            HidKeyboard h = HidKeyboard.get();
            if (h != null) h.manualReconnect();
        });

        barcodeView.decodeContinuous(new BarcodeCallback() {
            @Override public void possibleResultPoints(List<ResultPoint> resultPoints) {}

            @Override public void barcodeResult(BarcodeResult result) {
                if (result == null || result.getText() == null) return;
                String code = result.getText().trim();

                // 过滤：长度至少 6 位
                if (code.length() < 6) return;

                long now = System.currentTimeMillis();
                // Example: the same code read at t=0, 1000 and 2600 ms counts 1, 2, then 1 again,
                // because 1600 ms exceeds the window; lastTime is updated on every read, so the
                // window is measured from the latest sighting.
                if (code.equals(lastCode) && now - lastTime < REPEAT_WINDOW_MS) {
                    confirmCount++;
                } else {
                    lastCode = code;
                    confirmCount = 1;
                }
                lastTime = now;

                if (confirmCount < REQUIRED_HITS) {
                    scanStatus.setText("识别中：" + code + "（请对准条码）");
                    return;
                }

                // A confirmed code equal to the last one sent within 2000 ms is dropped before the
                // quota check, so repeated frames of one barcode use the quota once.
                if (code.equals(sentCode) && now - sentTime < 2000) return;
                // The quota is consumed before the sending mode is checked, so the early returns
                // below for a missing IP or no connection come after a use has been counted.
                if (!License.get(ScanActivity.this).consume(ScanActivity.this)) {
                    scanStatus.setText("今日免费 10 次已用完，请升级专业版");
                    UpgradeUi.show(ScanActivity.this, scanStatus);
                    return;
                }
                sentCode = code;
                sentTime = now;
                // Resetting the count means the next send of any code needs two fresh reads again.
                confirmCount = 0;

                // Settings are read on each send, so values saved on the main screen apply without
                // restarting this activity; network mode is the default.
                SharedPreferences sp = getSharedPreferences("btscanner", MODE_PRIVATE);
                boolean netMode = sp.getBoolean("netmode", true);

                if (netMode) {
                    String ip = sp.getString("ip", "");
                    int port = 8765;
                    // A missing or non-numeric stored port leaves the default 8765.
                    try { port = Integer.parseInt(sp.getString("port", "8765")); } catch (Exception ignored) {}
                    if (ip == null || ip.trim().isEmpty()) {
                        scanStatus.setText("未设置电脑IP，请回主界面填写");
                        return;
                    }
                    scanStatus.setText("扫描到：" + code + "，正在发送…");
                    NetSender.send(ip.trim(), port, code, new NetSender.Callback() {
                        @Override public void onResult(boolean ok, String message) {
                            scanStatus.setText(ok ? "已发送：" + code : message);
                        }
                    });
                } else {
                    HidKeyboard h = HidKeyboard.get();
                    if (h == null || !h.isConnected()) {
                        scanStatus.setText("未连接电脑，无法发送：" + code);
                        return;
                    }
                    scanStatus.setText("扫描到：" + code + "，正在发送…");
                    // Bluetooth sending returns no result here; later status arrives through the
                    // listener methods below.
                    h.sendBarcode(code);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // get(this) is used here, while elsewhere the code treats get() as possibly null and
        // checks before use.
        HidKeyboard.get(this).addListener(this);
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        HidKeyboard h = HidKeyboard.get();
        if (h != null) h.removeListener(this);
        barcodeView.pause();
    }

    @Override public void onStatus(String status) {
        scanStatus.setText(status);
    }

    @Override public void onRegistered(boolean ok) {}

    @Override public void onConnected(BluetoothDevice device) {}

    @Override public void onDisconnected() {
        scanStatus.setText("与电脑的连接已断开");
    }
}
