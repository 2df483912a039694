/*
 * Stand-in for the ADB client library's exception (io.github.muntashirakon.adb) thrown when the
 * daemon refuses a saved pairing.
 */
package io.github.muntashirakon.adb;

public class AdbPairingRequiredException extends Exception {
    public AdbPairingRequiredException(String message) {
        super(message);
    }
}
