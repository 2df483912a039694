/*
 * Serves one call method, "attach", through which the shell-side helper hands over its Binder. It
 * checks the caller uid, that setup is active and that the nonce matches the current key file. It
 * then registers the helper with GameAudioLink, writes the "handoff" phase that
 * GameBootstrapService waits for, and returns GameAudioLink's lifetime Binder. The query, insert,
 * update and delete operations all throw.
 */
package app.eltabex.seekerquiet;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

public final class GameHandoffProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // 2000 is the shell uid
        if (Binder.getCallingUid() != 2000 || !"attach".equals(method)) {
            throw new SecurityException("Shell handoff only");
        }
        // Refused unless GameSetupState reports a setup in progress, so attaching works only
        // during a bootstrap session.
        if (getContext() == null || extras == null || !GameSetupState.read(getContext()).busy) {
            throw new SecurityException("No active setup");
        }
        byte[] expected = null;
        byte[] supplied = extras.getByteArray("nonce");
        try {
            File key = new File(GameModeController.dataDir(getContext()), "handoff.key");
            expected = new AtomicFile(key).readFully();
            // Constant-time comparison against the 32-byte key file. A wrong file length, a
            // missing nonce or a different nonce all throw.
            if (expected.length != 32 || supplied == null || !MessageDigest.isEqual(expected, supplied)) {
                throw new SecurityException("Wrong setup generation");
            }
            GameAudioLink.attach(getContext(), extras.getBinder("helper"));
            GameSetupState.write(getContext(), "handoff",
                    getContext().getString(R.string.game_backend_handoff_received));
            GameModeController.notifyUi(getContext());
            Bundle result = new Bundle();
            result.putBinder("client", GameAudioLink.lifetime);
            Log.i("SeekerGameHandoff", "Accepted kernel callerUid=" + Binder.getCallingUid());
            return result;
        } catch (IOException | RemoteException error) {
            throw new IllegalStateException("Handoff unavailable", error);
        } finally {
            // Both the expected and the supplied bytes are zeroed on every exit path.
            if (expected != null) Arrays.fill(expected, (byte) 0);
            if (supplied != null) Arrays.fill(supplied, (byte) 0);
        }
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { throw new SecurityException("Not supported"); }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new SecurityException("Not supported"); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new SecurityException("Not supported"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new SecurityException("Not supported"); }
}
