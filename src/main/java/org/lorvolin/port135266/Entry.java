/*
 * Calls g on s with the activity, logging any RuntimeException as a warning instead of letting it
 * propagate.
 */
package org.lorvolin.port135266;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    public static void show(Activity activity) {
        try {
            s.g(activity);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-135266", "Update check unavailable", e);
        }
    }
}
