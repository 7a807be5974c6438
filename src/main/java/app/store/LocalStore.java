/*
 * Pairs a Context with an int kind, and both are fixed at construction.
 */
package app.store;

import android.content.Context;

public final class LocalStore {
    public final Context context;
    public final int kind;

    public LocalStore(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }
}
