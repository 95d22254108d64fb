/*
 * Wraps a Socket.IO client. initSocket builds the client from a URI without connecting, callers
 * then register event listeners, socketConnect opens the connection and post emits named events.
 * The URI is kept so reSocketConnect can rebuild the client when none exists.
 */
package com.miritix.treadmill.pub.socket;

import android.content.Context;

import com.kira.kiralibrary.tools.UsualTools;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

public class SocketManager {

    private Socket mSocket;
    private Context context;

    private OnSocketCallBack onSocketCallBack;
    private String uri;

    public Socket getSocket() {
        return mSocket;
    }

    public void initSocket(String uri) {
        this.uri = uri;

        try {
            UsualTools.showPrintMsg("uri:" + uri);
            // On a malformed URI the error is only logged and mSocket keeps its previous value,
            // which is null on a first call. Methods that use mSocket directly therefore need a
            // successful init first.
            mSocket = IO.socket(uri);
        } catch (URISyntaxException e) {
            UsualTools.showPrintMsg(UsualTools.getStackTraceInfo(e));
        }
    }

    public void setConnectListener(Emitter.Listener connectSuccess, Emitter.Listener connectError) {
        mSocket.on("connect", connectSuccess);
        // Errors and timeouts share one listener, so that listener cannot tell them apart by which
        // event was registered.
        mSocket.on("connect_error", connectError);
        mSocket.on("connect_timeout", connectError);
    }

    public void setFeedbackListener(String action, Emitter.Listener feedback) {
        mSocket.on(action, feedback);
    }

    public void socketConnect() {
        UsualTools.showPrintMsg("socketConnect");
        mSocket.connect();
    }

    private Emitter.Listener LoginSuccess = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Expects at least one event argument and logs the first.
            UsualTools.showPrintMsg("socketLogin" + args[0].toString());
        }
    };

    /**
     * Reconnects an existing client only when it is not connected. With no client it rebuilds one
     * but neither connects it nor restores its listeners.
     */
    public void reSocketConnect() {
        if (mSocket != null) {
            if (!mSocket.connected()) {
                UsualTools.showPrintMsg("reSocketConnect是否连接上socket=" + mSocket.connected());
                socketConnect();
            }
        } else {
            initSocket(uri);
        }
    }

    public void socketDisconnect() {
        UsualTools.showPrintMsg("socketDisconnect");
        if (mSocket != null) {
            mSocket.disconnect();
        }
    }

    public void post(String name, Object obj) {
        if (mSocket != null) {
            UsualTools.showPrintMsg("name:" + name);
            UsualTools.showPrintMsg("value:" + obj);
            mSocket.emit(name, obj);
        }
    }

}
