/*
 * Connection contract: connect, send and poll packets, close, and report creation and
 * last-heartbeat times.
 */
package com.taldelor.api360.net;

public interface NetChannel {
    void close();

    long getCreateTime();

    long getLastHeartbeat();

    void connect(String host, int port);

    Packet poll();

    void send(Packet packet);
}
