/*
 * Tracks a per-device free scan quota and a licensed flag in the "lic" preferences, and exchanges
 * that state with a remote server. The local calls (deviceId, usedToday, remainingToday, consume)
 * read and write the preferences synchronously. The network calls build a JSON body and run http
 * on a new thread through bg. The reply is parsed and posted to the main thread, where wrap first
 * applies its licensed and remaining_today fields to the preferences and then passes it to the
 * caller's callback. The shared instance is obtained through get.
 */
package cn.cytarex.scanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 授权与计费：设备标识、每日免费次数、与服务器通信。
 */
public class License {

    /**
     * Server root for every API path below; a JVM system property named scanner.base overrides the
     * built-in default.
     */
    public static final String BASE = System.getProperty("scanner.base", "https://scanner.vendor.example");
    public static final int FREE_PER_DAY = 10; // 免费每天扫码次数

    /**
     * Lazily created single instance, guarded by the synchronized get.
     */
    private static License I;
    private final SharedPreferences sp;

    public static synchronized License get(Context c) {
        // Only the first caller's context is used; later calls return the same instance whatever
        // context they pass.
        if (I == null) I = new License(c.getApplicationContext());
        return I;
    }

    private License(Context c) {
        sp = c.getSharedPreferences("lic", Context.MODE_PRIVATE);
    }

    private String today() {
        // Day key compared against used_date; Locale.US keeps the digits ASCII so the stored
        // string still matches after a locale change.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** 本机唯一标识（稳定，不用手机号） */
    public String deviceId(Context c) {
        // Once stored, the id is reused, so it stays fixed for as long as the app's data exists.
        String id = sp.getString("device_id", null);
        if (id == null) {
            String aid = null;
            try {
                aid = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Throwable ignored) {}
            // An ANDROID_ID of at least 8 characters gives "a" plus that id; a null, short or
            // failing lookup gives "u" plus the first 16 hex digits of a random UUID, so the
            // prefix shows which source was used.
            id = (aid != null && aid.length() >= 8) ? ("a" + aid)
                    : ("u" + UUID.randomUUID().toString().replace("-", "").substring(0, 16));
            sp.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public boolean isLicensed() { return sp.getBoolean("licensed", false); }

    public int usedToday() {
        // A stored date other than today means the counter belongs to an earlier day, so it reads
        // as 0 without rewriting the preferences; the next consume or apply stamps today.
        if (!today().equals(sp.getString("used_date", ""))) return 0;
        return sp.getInt("used_today", 0);
    }

    public int remainingToday() {
        // Licensed devices report 9999 instead of a count.
        if (isLicensed()) return 9999;
        // Example: 7 used gives 3; the max keeps the result from going below 0.
        return Math.max(0, FREE_PER_DAY - usedToday());
    }

    /** 尝试消费1次扫码额度。未授权且超额返回 false（应弹升级） */
    public boolean consume(Context c) {
        if (isLicensed()) return true;
        int u = usedToday();
        // Example: with 9 used, this call stores 10 and returns true; the next call sees 10 and
        // returns false.
        if (u >= FREE_PER_DAY) return false;
        // Writing the date together with the count restarts the tally on a new day: a stale date
        // gave u = 0, so the first scan stores 1.
        sp.edit().putString("used_date", today()).putInt("used_today", u + 1).apply();
        return true;
    }

    // ------- 网络（HttpURLConnection） -------

    private static String http(String urlStr, String method, String json) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(urlStr).openConnection();
            // 5 s to connect and 8 s per read; any failure, including a timeout, falls to the
            // catch and yields null.
            c.setConnectTimeout(5000); c.setReadTimeout(8000);
            c.setRequestMethod(method);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                java.io.OutputStream os = c.getOutputStream();
                os.write(json.getBytes("UTF-8")); os.flush(); os.close();
            }
            // Status 400 and above read the error body instead, so a server error reply still
            // reaches parse.
            InputStream is = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Lines are joined without their line breaks, which leaves JSON content intact.
            String ln; while ((ln = br.readLine()) != null) sb.append(ln);
            br.close();
            return sb.toString();
        } catch (Exception e) { return null; }
    }

    private static org.json.JSONObject parse(String raw) {
        if (raw == null) return null;
        // A body that is not a JSON object, or no body at all, gives null, which callers read as
        // failure.
        try { return new org.json.JSONObject(raw); } catch (Exception e) { return null; }
    }

    private static void bg(final String urlStr, final String method, final String json, final Cb cb) {
        new Thread(() -> {
            // Network and parsing run off the main thread; only the callback is posted to the main
            // looper, so callbacks may touch views.
            final org.json.JSONObject j = parse(http(urlStr, method, json));
            // ok is true exactly when a JSON object was parsed, regardless of the HTTP status.
            if (cb != null) new Handler(Looper.getMainLooper()).post(() -> cb.onDone(j != null, j));
        }).start();
    }

    /** 回调：ok=收到可解析的返回，json=服务器返回（null=失败） */
    public interface Cb { void onDone(boolean ok, org.json.JSONObject json); }

    /** 应用服务器返回的授权状态（权威以服务器为准）。 */
    private org.json.JSONObject apply(org.json.JSONObject j) {
        if (j == null) return null;
        try {
            // The flag is only overwritten when the server sends it, so a reply without licensed
            // keeps the stored value.
            if (j.has("licensed")) {
                sp.edit().putBoolean("licensed", j.optBoolean("licensed", false)).apply();
            }
            int rem = j.optInt("remaining_today", -1);
            // remaining_today is ignored when absent (-1) or when licensed; otherwise it is turned
            // back into a used count, e.g. 3 remaining gives 7 used, and any value above 10 gives
            // 0.
            if (rem >= 0 && !isLicensed()) {
                int used = Math.max(0, FREE_PER_DAY - rem);
                sp.edit().putString("used_date", today()).putInt("used_today", used).apply();
            }
        } catch (Exception ignored) {}
        return j;
    }

    private Cb wrap(final Cb inner) {
        return new Cb() {
            @Override public void onDone(boolean ok, org.json.JSONObject j) {
                // apply runs before the caller's callback, so the caller already sees the server's
                // state in the preferences; it runs on the main thread because bg posts there.
                apply(j);
                if (inner != null) inner.onDone(ok, j);
            }
        };
    }

    /** 上报今日用量 + 取权威授权状态 */
    public void sync(Context c, Cb cb) {
        String dev = deviceId(c);
        // The report carries today's local count, which the server's remaining_today reply then
        // overrides through wrap.
        String json = "{\"device_id\":\"" + dev + "\",\"model\":\"" + Build.MODEL
                + "\",\"ver\":\"3.0\",\"scans_today\":" + usedToday() + "}";
        bg(BASE + "/api/dev/report", "POST", json, wrap(cb));
    }

    /** 创建支付订单 */
    public void createOrder(Context c, Cb cb) {
        String j = "{\"device_id\":\"" + deviceId(c) + "\"}";
        bg(BASE + "/api/order/create", "POST", j, wrap(cb));
    }

    /** 查订单状态 */
    public void orderStatus(String orderId, Cb cb) {
        bg(BASE + "/api/order/status?order_id=" + orderId, "GET", null, wrap(cb));
    }

    /** 用激活码解锁 */
    public void activate(Context c, String code, Cb cb) {
        // code must be non-null; it is upper-cased and escaped with JSONObject.quote before going
        // into the body.
        String j = "{\"device_id\":\"" + deviceId(c) + "\",\"code\":" + org.json.JSONObject.quote(code.toUpperCase()) + "}";
        bg(BASE + "/api/license/activate", "POST", j, wrap(cb));
    }
}
