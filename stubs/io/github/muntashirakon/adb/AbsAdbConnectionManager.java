/*
 * Stand-in for the ADB client library's connection manager (io.github.muntashirakon.adb), which
 * the registry does not serve, and for the device's ADB daemon, which can't be had here. It holds
 * the settings that GameAdbIdentity gives it; pairing, connecting and streams need a device and
 * fail with an IOException that says so.
 */
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.concurrent.TimeUnit;

public abstract class AbsAdbConnectionManager implements Closeable {
    private int api;
    private String hostAddress = "127.0.0.1";

    protected abstract PrivateKey getPrivateKey();

    protected abstract Certificate getCertificate();

    protected abstract String getDeviceName();

    public void setApi(int api) {
        this.api = api;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public void setTimeout(long timeout, TimeUnit unit) {
        // No connection is ever attempted here, so there is nothing to time out.
    }

    public void setThrowOnUnauthorised(boolean throwOnUnauthorised) {
        // No daemon answers here, so none can refuse the key.
    }

    public boolean pair(String host, int port, String pairingCode) throws Exception {
        throw unreachable("pair with " + host + ":" + port);
    }

    public boolean connect(String host, int port) throws Exception {
        throw unreachable("connect to " + host + ":" + port);
    }

    public AdbStream openStream(String destination) throws IOException {
        throw unreachable("open " + destination);
    }

    public void disconnect() throws IOException {
        // Nothing is ever connected here, so there is nothing to close.
    }

    @Override
    public void close() throws IOException {
        disconnect();
    }

    private IOException unreachable(String what) {
        return new IOException("No ADB daemon can be reached here (" + what + " on " + hostAddress
                + ", API " + api + ", " + getDeviceName() + "): this needs a device");
    }
}
