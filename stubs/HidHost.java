/*
 * Stand-in for the phone's Bluetooth HID device service and the paired computer, for runs under
 * Robolectric (it has no shadow for BluetoothHidDevice). On the test class path only; the app never names it.
 * It answers register, connect and disconnect through the app's callback, as the phone would, and turns
 * the key reports it is sent into the text the computer would receive.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HidHost implements InvocationHandler {

    /** 美式键盘键码 0x1E 起的字符（不按 / 按 Shift）。 */
    private static final String KEYS = "1234567890\n\0\0\0 -=[]\\\0;'`,./";
    private static final String SHIFT_KEYS = "!@#$%^&*()\n\0\0\0 _+{}|\0:\"~<>?";

    public final BluetoothAdapter adapter;
    /** 电脑收到的文字（回车为 \n）。 */
    public final StringBuilder typed = new StringBuilder();
    private final Set<BluetoothDevice> paired = new HashSet<>();
    private Object callback;
    private BluetoothDevice connected;

    /** 装到 Robolectric 的蓝牙适配器上：getProfileProxy(HID_DEVICE) 即得到这台“手机”的 HID 服务。 */
    public HidHost(Context app) throws ClassNotFoundException {
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothHidDevice hid = ReflectionHelpers.callConstructor(BluetoothHidDevice.class,
                ClassParameter.from(Context.class, app), ClassParameter.from(BluetoothAdapter.class, adapter));
        Class<?> service = Class.forName("android.bluetooth.IBluetoothHidDevice");
        ReflectionHelpers.setField(hid, "mService",
                Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, this));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_DEVICE, hid);
    }

    /** 在系统蓝牙里配对一台电脑。 */
    public BluetoothDevice pair(String address, String name) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        paired.add(d);
        shadowOf(adapter).setBondedDevices(new HashSet<>(paired));
        return d;
    }

    /** 电脑一侧断开连接。 */
    public void disconnectFromComputer() throws Exception {
        BluetoothDevice d = connected;
        connected = null;
        tell("onConnectionStateChanged", d, BluetoothProfile.STATE_DISCONNECTED);
    }

    @Override public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
        switch (m.getName()) {
            case "registerApp":
                callback = a[3];
                tell("onAppStatusChanged", null, true);
                return true;
            case "unregisterApp":
                tell("onAppStatusChanged", null, false);
                callback = null;
                return true;
            case "connect":
                if (callback == null || !paired.contains(a[0])) return false;
                connected = (BluetoothDevice) a[0];
                tell("onConnectionStateChanged", connected, BluetoothProfile.STATE_CONNECTED);
                return true;
            case "disconnect":
                if (!a[0].equals(connected)) return false;
                disconnectFromComputer();
                return true;
            case "sendReport":
                if (!a[0].equals(connected)) return false;
                receive((byte[]) a[2]);
                return true;
            case "getConnectionState":
                return a[0].equals(connected) ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
            case "getConnectedDevices":
                return connected == null ? List.of() : List.of(connected);
            default:
                return m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? 0 : null;
        }
    }

    /** 电脑读一个键盘报告：[修饰键, 保留, 键码…]；全 0 为松开。 */
    private void receive(byte[] report) {
        int key = report[2] & 0xff;
        boolean shift = (report[0] & 0x22) != 0;
        if (key >= 0x04 && key <= 0x1D) {
            char c = (char) ('a' + key - 0x04);
            typed.append(shift ? Character.toUpperCase(c) : c);
        } else if (key >= 0x1E && key - 0x1E < KEYS.length()) {
            typed.append((shift ? SHIFT_KEYS : KEYS).charAt(key - 0x1E));
        }
    }

    private void tell(String event, BluetoothDevice d, Object arg) throws Exception {
        if (callback == null) return;
        Class<?> cb = Class.forName("android.bluetooth.IBluetoothHidDeviceCallback");
        cb.getMethod(event, BluetoothDevice.class, arg instanceof Boolean ? boolean.class : int.class)
                .invoke(callback, d, arg);
    }
}
