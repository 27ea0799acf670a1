package cn.cytarex.scanner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** 测试的共同部分：每个测试一个新的应用，单例清空。 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void freshApp() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(HidKeyboard.class, "I", null);
        ReflectionHelpers.setStaticField(License.class, "I", null);
    }

    /** 像桌面启动器那样打开应用。 */
    protected MainActivity launch() {
        Intent it = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, it).setup().get();
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** 用户在系统的权限框里作答，结果像系统那样交回界面。 */
    protected static void answerPermissions(Activity a, boolean grant) {
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        int[] res = new int[asked.length];
        Arrays.fill(res, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(a.getApplication()).grantPermissions(asked);
        Intent dialog = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .setPackage(a.getPackageManager().getPermissionControllerPackageName());
        shadowOf(a).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, res));
        idle();
    }

    /**
     * 相机的替身：把测试画出的条码交给扫码界面自己的解码器，解出的结果交给它交给
     * decodeContinuous 的回调。返回是否解出。
     */
    protected static boolean show(ScanActivity s, String code, BarcodeFormat format) throws Exception {
        BarcodeView view = ((DecoratedBarcodeView) s.findViewById(R.id.barcode_scanner)).getBarcodeView();
        BitMatrix m = new MultiFormatWriter().encode(code, format, 300, 300);
        int w = m.getWidth(), h = m.getHeight();
        byte[] y = new byte[w * h];
        for (int i = 0; i < y.length; i++) y[i] = (byte) (m.get(i % w, i / w) ? 0 : 255);
        Result r = view.getDecoderFactory().createDecoder(new HashMap<>())
                .decode(new PlanarYUVLuminanceSource(y, w, h, 0, 0, w, h, false));
        if (r == null) return false;
        BarcodeCallback cb = ReflectionHelpers.getField(view, "callback");
        cb.barcodeResult(new BarcodeResult(r, null));
        idle();
        return true;
    }

    /** 是否（在权限请求之外）打开了这个界面。 */
    protected static boolean started(Activity a, Class<?> screen) {
        for (Intent it; (it = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (it.getComponent() != null && it.getComponent().getClassName().equals(screen.getName())) return true;
        }
        return false;
    }

    protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** 等后台线程把结果交回主线程。 */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (done.getAsBoolean()) return;
        }
        fail("timed out");
    }
}
