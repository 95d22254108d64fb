/*
 * Bridges screen broadcasts and a socket.io connection held by SocketManager: the receiver
 * connects, posts or disconnects on command, and listeners on the connection turn connect results
 * and server events into broadcasts. Each INIT_SOCKET disconnects the manager, then initialises it
 * at the configured address and port, attaches the listeners and connects. The same manager serves
 * the service's whole life and is disconnected in onDestroy.
 */
package com.miritix.treadmill.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.miritix.treadmill.pub.SocketConstant;
import com.miritix.treadmill.pub.connect.MHttpUrl;
import com.miritix.treadmill.pub.socket.SocketManager;

import org.json.JSONException;
import org.json.JSONObject;

import io.socket.emitter.Emitter;

/**
 * The screens' link to the race server. Screens broadcast SocketConstant.ACTIVITY_BOARDCAST
 * (INIT_SOCKET, SEND with extra = event and extra2 = JSON text, DISCONNECT); this service answers
 * on SocketConstant.SERVICE_BOARDCAST with CONNECT_SUCCESS, CONNECT_ERROR and FEEDBACK
 * (extra = event, extra2 = the value as text).
 */
public class SocketService extends Service {
    //服务器推送给界面的事件
    private static final String[] EVENTS = {"room_list", "game_user_list", "kickout", "gameover"};
    /**
     * One manager for the service's whole life; each INIT_SOCKET reinitialises it.
     */
    private SocketManager manager = new SocketManager();

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(receiver, new IntentFilter(SocketConstant.ACTIVITY_BOARDCAST));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        // The server connection ends along with the service.
        manager.socketDisconnect();
        super.onDestroy();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getIntExtra("command", -1)) {
                case SocketConstant.INIT_SOCKET:
                    initSocket();
                    break;
                case SocketConstant.SEND:
                    String value = intent.getStringExtra("extra2");
                    try {
                        // extra2 goes as a JSON object when it parses as one; other text, such as
                        // a plain word or a JSON array, throws here and goes as the string itself.
                        manager.post(intent.getStringExtra("extra"), new JSONObject(value));
                    } catch (JSONException e) {
                        manager.post(intent.getStringExtra("extra"), value);
                    }
                    break;
                case SocketConstant.DISCONNECT:
                    manager.socketDisconnect();
                    break;
            }
        }
    };

    private void initSocket() {
        manager.socketDisconnect();
        // Address and port joined as "address:port".
        manager.initSocket(MHttpUrl.SOCKET_ADDRESS + ":" + MHttpUrl.SOCKET_PORT);
        // The first listener handles a successful connect, the second a failed one; both only
        // relay a broadcast with no extras.
        manager.setConnectListener(new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                send(SocketConstant.CONNECT_SUCCESS, null, null);
            }
        }, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                send(SocketConstant.CONNECT_ERROR, null, null);
            }
        });
        // One listener per name in EVENTS; event is final, so each listener reports its own name.
        for (final String event : EVENTS) {
            manager.setFeedbackListener(event, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Only the first argument is relayed, as text; an event with no arguments
                    // sends an empty string.
                    send(SocketConstant.FEEDBACK, event, args.length > 0 ? String.valueOf(args[0]) : "");
                }
            });
        }
        // Connects only after all listeners are attached.
        manager.socketConnect();
    }

    private void send(int command, String extra, String extra2) {
        Intent intent = new Intent(SocketConstant.SERVICE_BOARDCAST);
        intent.putExtra("command", command);
        intent.putExtra("extra", extra);
        intent.putExtra("extra2", extra2);
        sendBroadcast(intent);
    }
}
