/*
 * Shows the upgrade dialog and drives the two unlock paths it offers: buying through an order that
 * License creates and that is paid in a browser, or typing an activation code. buy opens the
 * returned payment URL and then starts poll, which re-queries the order status on the main looper
 * every 3 seconds until it reports paid or licensed. Each outcome is reported through say, which
 * updates the optional status view and shows a toast.
 */
package cn.cytarex.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/** 统一的"升级专业版 ¥2"弹窗。 */
public class UpgradeUi {

    public static void show(Activity act, TextView status) {
        new AlertDialog.Builder(act)
                .setTitle("升级专业版 ¥2")
                .setMessage("免费版每天可扫 10 次。\n升级专业版后永久不限次数。")
                .setPositiveButton("¥2 立即升级", (d, w) -> buy(act, status))
                .setNeutralButton("输入激活码", (d, w) -> askCode(act, status))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The status view may be null; the toast is shown either way.
     */
    private static void say(TextView tv, Activity act, String s) {
        if (tv != null) tv.setText(s);
        Toast.makeText(act, s, Toast.LENGTH_SHORT).show();
    }

    public static void buy(Activity act, TextView status) {
        say(status, act, "正在创建订单…");
        License.get(act).createOrder(act, new License.Cb() {
            @Override public void onDone(boolean ok, JSONObject data) {
                if (!ok || data == null) {
                    say(status, act, "创建订单失败，请检查网络");
                    return;
                }
                // An already licensed account skips payment and polling.
                if (data.optBoolean("already_licensed", false)) {
                    say(status, act, "已解锁专业版");
                    return;
                }
                // Missing fields become empty strings; a URL that no activity can open lands in
                // the catch and returns before polling starts.
                String orderId = data.optString("order_id", "");
                String payUrl = data.optString("pay_url", "");
                try {
                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(payUrl)));
                } catch (Exception e) {
                    say(status, act, "无法打开支付页：" + payUrl);
                    return;
                }
                say(status, act, "请在浏览器完成支付…");
                poll(act, status, orderId, 0);
            }
        });
    }

    // 每 3 秒查询一次订单状态，直到已支付或查询次数超过上限。
    private static void poll(Activity act, TextView status, String orderId, int n) {
        // n counts queries already made; with n running from 0 to 60 at most 61 queries run, about
        // three minutes, after which polling stops without any message.
        if (n > 60) return;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            License.get(act).orderStatus(orderId, new License.Cb() {
                @Override public void onDone(boolean ok, JSONObject data) {
                    // ok is not checked, so a failed query and an unpaid order are both retried
                    // the same way.
                    if (data != null && (data.optBoolean("licensed", false) || "paid".equals(data.optString("status")))) {
                        say(status, act, "已解锁专业版，可以继续扫码");
                    } else {
                        poll(act, status, orderId, n + 1);
                    }
                }
            });
        }, 3000);
    }

    public static void askCode(Activity act, TextView status) {
        EditText et = new EditText(act);
        et.setHint("请输入激活码");
        new AlertDialog.Builder(act).setTitle("输入激活码").setView(et)
                .setPositiveButton("激活", (d, w) -> License.get(act).activate(act,
                        et.getText().toString().trim(), new License.Cb() {
                            @Override public void onDone(boolean ok, JSONObject data) {
                                // The message uses "msg", then "err", then an empty string; a null
                                // response shows a network error text instead.
                                String msg = data != null ? data.optString("msg", data.optString("err", "")) : "网络错误";
                                say(status, act, (ok ? "OK " : "FAIL ") + msg);
                            }
                        }))
                .setNegativeButton("取消", null).show();
    }
}
