/*
 * Stand-in for the ADB client library's stream type (io.github.muntashirakon.adb). No stream is
 * ever opened here, since AbsAdbConnectionManager.openStream needs a device.
 */
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AdbStream implements Closeable {
    public abstract OutputStream openOutputStream();

    public abstract InputStream openInputStream();
}
