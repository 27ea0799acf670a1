/*
 * Sends one barcode per call to a computer over a fresh TCP connection. A background thread
 * connects with a 3 second timeout, writes the code plus a newline as UTF-8, closes the socket in
 * finally and posts the outcome to the main thread.
 */
package cn.cytarex.scanner;

import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 网络模式：把条码通过 TCP 发到电脑接收器。
 * 协议：连上后发一行 "条码\n"。
 */
public class NetSender {

    public interface Callback { void onResult(boolean ok, String msg); }

    /** 异步发送（严禁在主线程做网络）。结果回调在主线程。 */
    public static void send(final String ip, final int port, final String code, final Callback cb) {
        new Thread(() -> {
            String msg; boolean ok;
            Socket s = null;
            try {
                s = new Socket();
                s.connect(new InetSocketAddress(ip, port), 3000);
                OutputStream os = s.getOutputStream();
                os.write((code + "\n").getBytes("UTF-8"));
                os.flush();
                ok = true;
                msg = "已发送到电脑：" + code;
            } catch (Exception e) {
                ok = false;
                msg = "发送失败：" + e.getMessage();
            } finally {
                try { if (s != null) s.close(); } catch (Exception ignored) {}
            }
            final boolean fok = ok;
            final String fmsg = msg;
            // cb is called without a null check, so callers must pass one; the message carries the
            // code on success or the exception text on failure.
            new Handler(Looper.getMainLooper()).post(() -> cb.onResult(fok, fmsg));
        }).start();
    }
}
