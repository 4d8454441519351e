/*
 * Stand-in for the outside update-check SDK that org.lorvolin.port135266.Entry calls. There is no
 * update service here, so the check always fails with a RuntimeException, which Entry logs and drops.
 */
package io.avm.r7;

import android.app.Activity;

public final class s {
    private s() {}

    public static void g(Activity activity) {
        throw new RuntimeException("No update service is available");
    }
}
