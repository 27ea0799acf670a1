/*
 * Stand-in for the computer's receiver program (the one btnDownloadPc offers), which can't be had here.
 * It listens on the port given (8765 by default), reads each line the app sends and prints it where the
 * real program would type it on the computer; "##PING" is the app's connection test.
 * Start: java stubs/PcReceiver.java 8765
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PcReceiver implements Runnable {

    public static final String PING = "##PING";

    public final ServerSocket server;
    /** 收到的每一行（条码或 PING），按到达顺序。 */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    public PcReceiver(int port) throws IOException {
        server = new ServerSocket(port);
    }

    @Override public void run() {
        while (!server.isClosed()) {
            try (Socket s = server.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    System.out.println(PING.equals(line) ? "连接测试：" + line : "收到条码：" + line);
                    received.add(line);
                }
            } catch (IOException e) {
                if (!server.isClosed()) System.out.println("连接出错：" + e.getMessage());
            }
        }
    }

    public static void main(String[] args) throws IOException {
        PcReceiver r = new PcReceiver(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("电脑接收器（替身）监听端口 " + r.server.getLocalPort());
        r.run();
    }
}
