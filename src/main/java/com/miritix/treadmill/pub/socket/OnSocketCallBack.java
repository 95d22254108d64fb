/*
 * Receives each text chunk that MSocketManager reads from its socket.
 */
package com.miritix.treadmill.pub.socket;

public interface OnSocketCallBack {
    void newMessageCallBack(String msg);
}
