/*
 * Stand-in for the remote-log client. Debug.L is null until enableDebug and again after
 * disableDebug. Each entry goes as one text line ("tag level text") over plain TCP to the host and
 * port given to setRemoteHost, from one background thread, so any TCP listener
 * (e.g. `nc -lk 50000`) is the viewer; the SSL flag is not used. When the host does not resolve or
 * refuses, the line is dropped and the next one tries again; the caller never waits.
 */
package com.NSLogger;

import android.content.Context;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Debug {
    private static final int CONNECT_TIMEOUT_MS = 2000;

    public static Debug L;

    private final ExecutorService mSender = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "NSLogger");
        thread.setDaemon(true);
        return thread;
    });
    private String mHost;
    private int mPort;
    private Socket mSocket;

    public static void enableDebug(Context context, boolean flag) {
        L = new Debug();
    }

    public static void disableDebug() {
        if (L != null) {
            L.mSender.execute(L::close);
            L.mSender.shutdown();
            L = null;
        }
    }

    public void setRemoteHost(String host, int port, boolean useSSL) {
        mHost = host;
        mPort = port;
    }

    public void LOG_MARK(String mark) {
        log("MARK", 0, mark);
    }

    public void LOG_APP(int level, String text) {
        log("APP", level, text);
    }

    public void log(String tag, int level, String text) {
        String line = tag + " " + level + " " + text + "\n";
        mSender.execute(() -> send(line));
    }

    private void send(String line) {
        try {
            if (mSocket == null) {
                mSocket = new Socket();
                mSocket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT_MS);
            }
            OutputStream out = mSocket.getOutputStream();
            out.write(line.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception e) {
            close();
        }
    }

    private void close() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (Exception e) {
        }
        mSocket = null;
    }
}
