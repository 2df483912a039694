/*
 * Passes the shell helper's binder and nonce to the app's handoff content provider, and returns
 * the client binder that the provider sends back.
 */
package app.eltabex.seekerquiet;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

final class GameShellHandoff {
    private static final String AUTHORITY = "app.eltabex.seekerquiet.game-handoff";

    private GameShellHandoff() {}

    /**
     * Acquires an external reference to the provider for user 0 under a fresh Binder token, then
     * calls its attach method with an attribution of uid 2000 and package com.android.shell. A
     * null holder, or a reply without a client binder, throws.
     */
    static IBinder publish(IBinder helper, byte[] nonce) throws Exception {
        Class<?> activityManagerClass = Class.forName("android.app.IActivityManager");
        Object manager = Class.forName("android.app.ActivityManager")
                .getMethod("getService").invoke(null);
        IBinder token = new Binder();
        Object holder = null;
        try {
            holder = activityManagerClass.getMethod("getContentProviderExternal", String.class,
                    int.class, IBinder.class, String.class)
                    .invoke(manager, AUTHORITY, 0, token, "seeker-quiet-games");
            if (holder == null) throw new IllegalStateException("Provider unavailable");
            Object provider = Class.forName("android.app.ContentProviderHolder")
                    .getField("provider").get(holder);
            Class<?> attributionSourceClass = Class.forName("android.content.AttributionSource");
            Class<?> builderClass = Class.forName("android.content.AttributionSource$Builder");
            Object builder = builderClass.getConstructor(int.class).newInstance(2000);
            builderClass.getMethod("setPackageName", String.class).invoke(builder, "com.android.shell");
            Object attributionSource = builderClass.getMethod("build").invoke(builder);
            Bundle payload = new Bundle();
            payload.putBinder("helper", helper);
            payload.putByteArray("nonce", nonce);
            Bundle response = (Bundle) Class.forName("android.content.IContentProvider").getMethod(
                    "call", attributionSourceClass, String.class, String.class, String.class,
                    Bundle.class).invoke(provider, attributionSource, AUTHORITY, "attach", null,
                    payload);
            IBinder client = response == null ? null : response.getBinder("client");
            if (client == null) throw new IllegalStateException("Client lifetime missing");
            return client;
        } finally {
            // The reference is released with the same token after any call that acquired it,
            // including when attach throws or returns no client.
            if (holder != null) {
                activityManagerClass.getMethod("removeContentProviderExternalAsUser", String.class,
                        IBinder.class, int.class).invoke(manager, AUTHORITY, token, 0);
            }
        }
    }
}
