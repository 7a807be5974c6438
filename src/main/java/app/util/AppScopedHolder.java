/*
 * Lazily builds one LocalStore that every getStore caller shares, using a lock on the shared
 * instance so concurrent first calls create a single store.
 */
package app.util;

import app.store.LocalStore;

import android.content.Context;

public final class AppScopedHolder {
    public static final AppScopedHolder INSTANCE = new AppScopedHolder();

    public LocalStore store;

    public AppScopedHolder() {
        store = null;
    }

    public static LocalStore getStore(Context context) {
        AppScopedHolder holder = INSTANCE;
        synchronized (holder) {
            if (holder.store == null) {
                Context appContext = context.getApplicationContext();
                // Uses the given context when no application context is returned.
                if (appContext == null) appContext = context;
                holder.store = new LocalStore(appContext, 2);
            }
            return holder.store;
        }
    }
}
