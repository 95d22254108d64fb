/*
 * Keeps one raw TCP connection. initSocket opens it on a background thread that reads byte chunks
 * and hands each one as a string to the attached OnSocketCallBack. Meanwhile a 100 ms send timer
 * drains a synchronized queue that post fills. After connecting, a heart timer notifies the
 * HeartListener every 22 s, and ConnectStatusListener hears 1 on connect and 0 on failure. The
 * isConnect flag is shared by the reader loop, the sender and post, and closeSocket clears it to
 * stop reading and halt both queuing and sending.
 */
package com.miritix.treadmill.pub.socket;

import android.content.Context;

import com.kira.kiralibrary.tools.UsualTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MSocketManager {

    /**
     * Milliseconds used as both the first delay and the period, so the first beat comes 22 s after
     * connecting, then every 22 s.
     */
    private final static int HEART_TIME = 22000;
    private int heartTime = HEART_TIME;

    private Socket socket;
    private InputStream is;
    private OutputStream os;

    private Timer timer;
    private TimerTask task;

    private Timer sendTimer;
    private TimerTask sendTask;

    /**
     * Set true only after both streams exist, so post and the sender never act while os is still
     * null.
     */
    private boolean isConnect;

    private Context context;

    private HeartListener heartListener;
    private OnSocketCallBack socketCallBack;
    private ConnectStatusListener listener;

    /**
     * Synchronized because post adds from the caller's thread while the send timer reads and
     * removes on its own timer thread.
     */
    private List<String> values = Collections.synchronizedList(new ArrayList<>());//待发送消息队列

    public void initSocket() {
        Thread socketThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Connecting blocks, which is why it runs off the caller's thread. The host
                    // comes from the treadmill.tcp system property, with a built-in fallback, and
                    // the port is fixed. A failed connect jumps straight to the catch and reports
                    // status 0.
                    socket = new Socket(System.getProperty("treadmill.tcp", "203.0.113.21"), 8222);
                    is = socket.getInputStream();
                    os = socket.getOutputStream();

                    isConnect = true;

                    if (listener != null) {
                        listener.onConnectStatus(1);
                    }

                    // The heart starts only once the connection is up, and the catch below stops
                    // it again.
                    startHeartTimer();

                    int size = 1024;
                    byte[] buff = new byte[size];

                    while (isConnect) {
                        // read blocks until data arrives, the stream ends (-1) or an error occurs.
                        // Closing the socket from another thread makes it throw, which lands in
                        // the catch.
                        int len = is.read(buff);
                        if (len < 0) {
                            throw new IOException("closed by the server");
                        }
                        // No framing is applied, so one callback may carry part of a message or
                        // several messages. Only len bytes are copied, so a 5-byte read yields a
                        // 5-byte string although buff holds 1024.
                        if (len > 0) {
                            ByteArrayOutputStream bao = new ByteArrayOutputStream(size);
                            bao.write(buff, 0, len);
                            bao.flush();
                            byte[] b = bao.toByteArray();
                            // Decoded with the platform default charset.
                            String result = new String(b);

                            if (socketCallBack != null) {
                                socketCallBack.newMessageCallBack(result);
                            }
                        }
                    }

                    UsualTools.showPrintMsg("thread dead");

                } catch (IOException e) {
                    e.printStackTrace();

                    UsualTools.showPrintMsg("MSocketManager IOException:" + e.toString());

                    // Any I/O failure ends the connection: post stops queuing, the listener gets
                    // 0, the heart stops and the streams close. The send timer keeps running but
                    // idles on the flag.
                    isConnect = false;

                    if (listener != null) {
                        listener.onConnectStatus(0);
                    }
                    cancelHeartTimer();
                    try {
                        closeSocket();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                super.run();
            }
        };
        socketThread.start();
        // The send timer starts at once, before the connection exists; its isConnect check keeps
        // it idle until then.
        startSendThread();
    }

    /**
     * Cancels any earlier send timer so repeated initSocket calls leave a single sender.
     */
    private void startSendThread() {
        if (sendTimer != null) {
            sendTask.cancel();
            sendTimer.cancel();
            sendTask = null;
            sendTimer = null;
        }
        sendTimer = new Timer();
        sendTask = new TimerTask() {
            @Override
            public void run() {
                // Each tick sends at most the head of the queue, so five queued messages take
                // about 500 ms to leave.
                if (isConnect) {
                    if (values.size() > 0) {
                        try {
                            String value = values.get(0);
                            os.write(value.getBytes());
                            os.flush();
                            // Removed only after a successful write, so a failed write leaves the
                            // message at the head to retry on the next tick.
                            values.remove(0);
                            UsualTools.showPrintMsg("post:" + value);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        };
        sendTimer.schedule(sendTask, 100, 100);
    }

    public void attach(Context context, OnSocketCallBack callBack) {
        this.context = context;
        this.socketCallBack = callBack;
    }

    public void post(String value) {
        // Messages posted while disconnected are dropped, not kept for later.
        if (isConnect) {
            values.add(value);
        }
    }

    public void post(String name, String value) {
        if (isConnect) {
            // For example, name "bpm" and value "120" queue the text bpm:120.
            String result = (name + ":" + value);
            values.add(result);
        }
    }

    //连接状态改变监听
    public void setConnectStatusListener(ConnectStatusListener listener) {
        this.listener = listener;
    }

    //开启心跳线程
    private void startHeartTimer() {
        // Cancelling first keeps a single heart timer across reconnects.
        cancelHeartTimer();
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread. The timer only notifies; anything the listener
                // sends goes through its own calls such as post.
                if (heartListener != null) {
                    heartListener.onHeart();
                }
            }
        };
        timer.schedule(task, heartTime, heartTime);
    }

    //结束心跳线程
    private void cancelHeartTimer() {
        // timer and task are created and cleared together, so checking timer alone tells whether
        // task exists.
        if (timer != null) {
            task.cancel();
            timer.cancel();
            task = null;
            timer = null;
        }
    }

    //连接情况改变监听
    public interface ConnectStatusListener {
        void onConnectStatus(int status);
    }

    //心跳定时
    public interface HeartListener {
        void onHeart();
    }

    public void setHeartListener(HeartListener heartListener) {
        this.heartListener = heartListener;
    }

    //关闭socket
    public void closeSocket() throws IOException {
        // Clearing the flag first stops post from queuing and the sender from writing to streams
        // that are being closed.
        isConnect = false;
        if (is != null) {
            is.close();
        }
        if (os != null) {
            os.close();
        }
        if (socket != null) {
            socket.close();
        }
    }

}
