/*
 * Holds the one helper binder connected to the main application and sends it audio commands.
 * attach registers a death recipient and publishes the binder; the recipient clears it, logs
 * whether a stop had been confirmed, and notifies the service. command sends transaction 1 with
 * the interface token, the op code and, for LOW, a gain; the reply carries an exception slot, a
 * status string and up to two diagnostic lines. attach, the death recipient and awaitDetached all
 * use the class monitor, so detach waiters wake on death.
 */
package app.eltabex.seekerquiet;

import android.content.Context;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

/** Main-application endpoint for the single helper connection. */
final class GameAudioLink {
    static final String DESCRIPTOR = "app.eltabex.seekerquiet.GameAudioControl";
    static final Binder lifetime = new Binder();

    private static volatile IBinder helper;
    private static volatile Context application;
    /**
     * Set once the helper replies "STOP restored" and reset on each attach; it decides which death
     * event is logged.
     */
    private static volatile boolean stopConfirmed;

    private GameAudioLink() {}

    static synchronized void attach(Context context, IBinder binder)
            throws RemoteException {
        // Rejects a null binder or a second helper while the current one is alive; a dead earlier
        // helper may be replaced.
        if (binder == null || helper != null && helper.isBinderAlive())
            throw new SecurityException("Missing or duplicate helper");
        Context app = context.getApplicationContext();
        application = app;
        stopConfirmed = false;
        // The identity check makes the death of a replaced binder a no-op; logging and the service
        // callback run after leaving the monitor.
        binder.linkToDeath(() -> {
            boolean current = false;
            synchronized (GameAudioLink.class) {
                if (helper == binder) {
                    helper = null;
                    current = true;
                    GameAudioLink.class.notifyAll();
                }
            }
            if (current) {
                GameAudioDiagnostics.record(app, stopConfirmed
                        ? GameAudioDiagnostics.Event.HELPER_DEATH_AFTER_STOP
                        : GameAudioDiagnostics.Event.HELPER_DEATH_UNKNOWN, null);
                GameAudioService.onHelperDied(app);
            }
        }, 0);
        helper = binder;
        GameAudioDiagnostics.record(app, GameAudioDiagnostics.Event.HELPER_ATTACHED, null);
        // Wakes any thread waiting on the class monitor now that a new helper is published.
        GameAudioLink.class.notifyAll();
    }

    static boolean isAlive() {
        IBinder binder = helper;
        return binder != null && binder.isBinderAlive();
    }

    /**
     * Returns true once no live helper remains and false if the deadline passes first; wait
     * releases the monitor so the death recipient can clear the binder and notify.
     */
    static synchronized boolean awaitDetached(long timeoutMillis)
            throws InterruptedException {
        long deadline = SystemClock.uptimeMillis() + timeoutMillis;
        while (isAlive()) {
            long remaining = deadline - SystemClock.uptimeMillis();
            if (remaining <= 0L) return false;
            GameAudioLink.class.wait(remaining);
        }
        return true;
    }

    static String command(int op, float gain) throws RemoteException {
        // Reads the volatile field once, so a concurrent death or reattach cannot swap the binder
        // mid-call.
        IBinder binder = helper;
        if (binder == null || !binder.isBinderAlive())
            throw new DeadObjectException();
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken(DESCRIPTOR);
            request.writeInt(op);
            // Only LOW carries a gain value.
            if (op == GameAudioService.COMMAND_LOW) request.writeFloat(gain);
            if (!binder.transact(1, request, reply, 0))
                throw new RemoteException("Unknown audio command");
            // Rethrows any exception the helper wrote, before the status string is read.
            reply.readException();
            String result = reply.readString();
            if ("STOP restored".equals(result)) stopConfirmed = true;
            Context context = application;
            // Both diagnostic lines are optional; each is read only while reply data remains and
            // an application context is known.
            if (context != null && reply.dataAvail() > 0)
                GameAudioDiagnostics.helper(context, reply.readString());
            if (context != null && reply.dataAvail() > 0)
                GameAudioDiagnostics.retainedFailure(context, reply.readString());
            return result;
        } finally {
            // Recycled in finally so the parcels go back to the pool even when the transaction
            // throws.
            request.recycle();
            reply.recycle();
        }
    }
}
