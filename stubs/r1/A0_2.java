package r1;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

/** Stand-in for the support library's permission helper; the work is the framework's. */
public final class A0_2 {
    /** Checks a permission for this process: 0 when granted. */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /** Requests the permissions. */
    public static void b(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
